/*
 * Steps the single digit shown in a TextView down by one on each click, wrapping 0 to 9.
 */
package eu.renlatro.android.ramos.ui;

import android.view.View;
import android.widget.TextView;

public class NumberPickerOnSubClickListener implements View.OnClickListener {

    private TextView mNumber;

    public NumberPickerOnSubClickListener(final TextView number) {
        mNumber = number;
    }

    @Override
    public void onClick(final View v) {
        int n = Integer.parseInt(mNumber.getText().toString());
	n -= 1;
        // Only -1 wraps, so 0 becomes 9; the text must parse as an integer or parseInt throws.
        if (n == -1) n= 9;
        mNumber.setText("" + n);
    }

}
