/*
 * Represents one screen area, whose RelativeLayout is shown or hidden; each page adds itself to
 * the shared page list when constructed. Preset must be called before Back or Visible, and before
 * Show can display this page, because it supplies the layout, the parent page and the prescaler,
 * and it starts the layout hidden. Show hides every other registered page, and Back returns to the
 * parent page. The page manager calls Execute once per tick, which runs fast work, pending
 * data-change work and prescaled slow work.
 */
package solraren.library.android.generic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solraren.library.android.buttons.TcnBtnIconLabelInfo;

public class TcnApplicationPage
{
    public View mLayout;
    public RelativeLayout mMainLayout;
    public View mButtonContainer;
    public Button mButtonBack;
    public TcnBtnIconLabelInfo mButtonMinimize;
    public TextView mInfoTitle;
    private TcnApplicationPage mParent;
    private int mExecutePrescalerCounter = 0;
    private int mExecutePrescalerValue = 0;
    private int mAutoCloseCounter = 0;
    private int mAutoCloseValue = 0;
    public boolean mDataChanged = false;
    public boolean mPresetted = false;


    // Gestione click: minimizza, indietro oppure pulsanti personalizzati della pagina
    public View.OnClickListener ButtonsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The minimize row may be absent, so it is null-checked before the comparison. Any
            // other view, including buttons added by subclasses, goes to
            // CustomButtonsClickListener.
            if (mButtonMinimize != null && v == mButtonMinimize.GetLayout())
            { TcnApplication.mMainActivity.moveTaskToBack(true); }
            else
            if (v == mButtonBack)
            { TcnApplication.mMainActivity.onBackPressed(); }
            else
            { CustomButtonsClickListener(v); }

        }
    };

    protected void CustomButtonsClickListener(View v)
    { }


    public View.OnLongClickListener ButtonsLongClickListener  = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        { return CustomButtonsLongClickListener(v); }
    };


    /**
     * Returning false leaves the long click unconsumed, so the normal click can still follow.
     */
    protected boolean CustomButtonsLongClickListener(View v)
    { return false; }


    public TcnApplicationPage()
    {
        // Inserisco la nuova classe a quelle gestite
        TcnApplicationPages.mApplicationPagesList.add(this);
    }


    public void Preset(RelativeLayout main_layout, TcnApplicationPage parent, int execute_prescaler_value, int auto_close_counter)
    {
        mMainLayout = main_layout;
        mParent = parent;
        mExecutePrescalerValue = execute_prescaler_value;
        mAutoCloseValue = auto_close_counter;

        mMainLayout.setVisibility(View.GONE);
    }


    // Mostra una pagina, nascondendo tutte le altre
    public void Show()
    {
        for (int cnt = 0; cnt < TcnApplicationPages.mApplicationPagesList.size(); cnt++)
        {
            TcnApplicationPage page = TcnApplicationPages.mApplicationPagesList.get(cnt);
            if (page != this)
                page.Hide();
        }

        // Other pages are hidden even when this page has not been preset.
        if (mMainLayout == null)
            return;

        mMainLayout.setVisibility(View.VISIBLE);
    }


    // Nascondo me stesso
    public void Hide()
    {
        if (mMainLayout == null)
            return;

        mMainLayout.setVisibility(View.GONE);
    }


    public void ResizeButtonsContainer()
    {
        int buttons_number = 0;

        // mButtonContainer must be a LinearLayout, and only visible LinearLayout children are
        // counted. With four button rows of which one is GONE, the weight sum becomes 3, so rows
        // with weight 1 each take a third.
        int childs_number = ((ViewGroup)mButtonContainer).getChildCount();
        for (int cnt = 0; cnt < childs_number; cnt++)
        {
            View child_view = ((ViewGroup)mButtonContainer).getChildAt(cnt);
            if (child_view instanceof LinearLayout)
            {
                if (child_view.getVisibility() == View.VISIBLE)
                    buttons_number++;
            }
        }

        ((LinearLayout)mButtonContainer).setWeightSum(buttons_number);
    }


    public void Execute()
    {
        DoFastExecute();

        // The flag is cleared before DoDataChanged runs, so a change flagged during that call is
        // handled on the next tick.
        if (mDataChanged)
        {
            mDataChanged = false;
            DoDataChanged();
        }

        // Se non ho impostato il prescaler per l'esecuzione "lenta" esco subito: attivo esecuzione "veloce" solo
        if (mExecutePrescalerValue == 0)
            return;

        // Eseguo la parte di routine "lenta" quando l'ho impostata e arriva il suo momento (prescaler)
        if (++mExecutePrescalerCounter >= mExecutePrescalerValue)
        {
            // With a prescaler of 5 and the one-second page tick, DoSlowExecute runs on every
            // fifth call, about every five seconds; a value of 0 never runs it.
            mExecutePrescalerCounter = 0;
            DoSlowExecute();
        }
    }


    public void DoSlowExecute()
    { }


    public void DoFastExecute()
    { }


    public void DoDataChanged()
    { }


    // Chiamata dalla pressione del tasto <BACK>
    public boolean Back()
    {
        // A hidden page declines the back press, so the page manager can offer it to the next
        // page. A page that is not GONE always consumes it, even without a parent, in which case
        // it stays shown.
        if (mMainLayout.getVisibility() == View.GONE)
            return false;

        if (mParent != null)
            mParent.Show();

        return true;
    }


    public boolean Visible()
    {
        // Requires Preset, because mMainLayout is null before it.
        return (mMainLayout.getVisibility() == View.VISIBLE);
    }
}
