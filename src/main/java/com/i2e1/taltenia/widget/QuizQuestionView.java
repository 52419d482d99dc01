/*
 * Shows one quiz entry: a numbered question, and an answer rendered as HTML after a bold "A<n>."
 * prefix.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.model.QuestionRecord;

public class QuizQuestionView extends FrameLayout {

    private android.view.View container;
    private TextView questionView;
    private TextView answerView;

    public QuizQuestionView(Context context) {
        super(context);
        initViews(context);
    }

    public void initViews(Context context) {

        // The layout is inflated only once, so a repeated initViews call just looks the views up
        // again.
        if(container == null) {
            container = FrameLayout.inflate(getContext(), R.layout.layout_content_quiz_view, null);
            addView(container);
        }

        View placeholderView = findViewById(R.id.placeholderView);
        questionView = findViewById(R.id.question);
        answerView = findViewById(R.id.answer);

        setVisibility(VISIBLE);
    }

    public void bindQuestion(int qNum, QuestionRecord record) {
        // For qNum 3 the question reads "Q3. " followed by the trimmed text; record and its
        // question must be non-null. The answer text is not trimmed.
        questionView.setText( String.format("Q%d.", qNum) + " " +  record.question.trim());
        String ansText = String.format("<b>A%d.</b>", qNum) + " " + record.text;
        answerView.setText(HtmlCompat.fromHtml(ansText, HtmlCompat.FROM_HTML_MODE_COMPACT));
    }
}
