/*
 * Click listener whose onClick body is empty, so clicks do nothing.
 */
package application.parcare;

import android.view.View;

class MyClickListener implements View.OnClickListener
{
    @Override
    public void onClick(View view)
    {
    }

}
