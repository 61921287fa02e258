/*
 * Click listener whose onClick ignores every click it receives.
 */
package application.common;

import android.view.View;

class MyClickListener implements View.OnClickListener
{
    @Override
    public void onClick(View view)
    {
    }

}
