package com.taltenia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.i2e1.taltenia.R;

public class ExportOptionsFragment extends BottomSheetDialogFragment {

    LinearLayout xlsxOption,pdfOption;

    private void onXlsxClicked(Bundle bundle,View view) {
        listener.onExportSelected("xlsx",bundle.getString("action"));
        dismiss();
    }

    private void onPdfClicked(Bundle bundle,View view) {
        listener.onExportSelected("pdf",bundle.getString("action"));
        dismiss();
    }

    private ExportListener listener;

    public interface ExportListener {
        void onExportSelected(String type,String fileName);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener=(ExportListener)getTargetFragment();
        } catch (Exception e) {

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.layout_export_dialog,container,false);

        Bundle bundle=getArguments();
        xlsxOption=view.findViewById(R.id.xlsx_option);
        pdfOption=view.findViewById(R.id.pdf_option);

        xlsxOption.setOnClickListener((v)->onXlsxClicked(bundle,v));
        pdfOption.setOnClickListener((v)->onPdfClicked(bundle,v));
        return view;
    }
}
