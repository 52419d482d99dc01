/*
 * Screen that hosts a CardWebFragment in its container and passes on the launching intent's
 * EXTRA_DEFAULT_TAG string as the fragment's argument when that extra is present.
 */
package com.i2e1.taltenia.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.i2e1.taltenia.R
import com.taltenia.fragments.CardWebFragment

public class BoardNewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558450)
        // Runs only on first creation, because after recreation the fragment manager restores the
        // existing fragment and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            val transaction = getSupportFragmentManager().beginTransaction()
            var cardWebFragment: Fragment? = CardWebFragment()
            if (this.getIntent() != null) {
                // Without the extra, the fragment gets no arguments bundle.
                if (this.getIntent().hasExtra("EXTRA_DEFAULT_TAG")) {
                    val bundleArgs = Bundle()
                    bundleArgs.putString(
                        "EXTRA_DEFAULT_TAG",
                        this.intent.getStringExtra("EXTRA_DEFAULT_TAG")
                    )
                    cardWebFragment?.setArguments(bundleArgs)
                }
            }
            transaction.replace(R.id.container, cardWebFragment!!)
            transaction.commit()
        }
    }

}
