/*
 * Steps the single digit shown in a TextView up by one on each click, wrapping 9 to 0.
 */
package eu.renlatro.android.ramos.ui;

import android.view.View;
import android.widget.TextView;

public class NumberPickerOnAddClickListener implements View.OnClickListener {

    private TextView mNumber;

    public NumberPickerOnAddClickListener(final TextView number) {
        mNumber = number;
    }

    @Override
    public void onClick(final View v) {
        // parseInt throws NumberFormatException if the text is not an integer.
        int n = Integer.parseInt(mNumber.getText().toString());
        n = (n + 1) % 10;
        mNumber.setText("" + n);
    }

}
