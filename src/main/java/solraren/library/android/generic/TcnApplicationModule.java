package solraren.library.android.generic;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.internal.LinkedTreeMap;

import solraren.library.android.buttons.TcnBtnIconLabelInfo;
import solraren.library.memdatabase.TcnDatabase;
import solraren.library.memdatabase.TcnDriverTableJson;
import solraren.library.utility.TncJson;

/**
 * Base class for a module shown as a button on the welcome list. Subclasses override the Do* hooks
 * and Activate.
 */
public class TcnApplicationModule
{
    // Il click sul pulsante di benvenuto attiva il modulo
    public View.OnClickListener ButtonsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        { Activate(); }

    };

    public ConstraintLayout mAppMainContent;
    protected String mModuleId;
    String mModuleUserId;
    String mModuleSubId;
    public boolean mVisible = false;
    TcnApplicationPage mMainPage;
    private int mExecutePrescalerCounter = 0;
    private int mExecutePrescalerValue = 0;
    public TcnBtnIconLabelInfo mWelcomeButton;
    public boolean mDataChanged = false;

    protected RelativeLayout mLayoutMain;


    public TcnApplicationModule(String module_id, String module_sub_id, ConstraintLayout app_main_content, ViewGroup welcome_layout)
    {
        // Inserisco la nuova classe a quelle gestite
        TcnApplicationModules.mApplicationModulesList.add(this);
        mAppMainContent = app_main_content;

        mModuleId = module_id;
        mModuleSubId = module_sub_id;

        if (welcome_layout != null)
        {
            // Modulo inserito nella lista presente nel benvenuto
            mWelcomeButton = new TcnBtnIconLabelInfo(TcnApplication.mMainActivity,welcome_layout);
            // The label drops the first 6 characters of the id. A 10-character id gives a
            // 4-character label, and an id shorter than 6 throws.
            mWelcomeButton.SetLabel(module_id.substring(6));
            mWelcomeButton.SetInfo("");
            mWelcomeButton.GetLayout().setOnClickListener(ButtonsClickListener);
            // Stays hidden until ChangeUser or SetVisible shows it.
            mWelcomeButton.GetLayout().setVisibility(View.GONE);
        }
    }


    public void Preset(TcnApplicationPage application_page)
    {
        mMainPage = application_page;
    }


    // Impostazione pagina principale e prescaler per l'esecuzione "lenta"
    public void Preset(TcnApplicationPage application_page, int execute_prescaler_value)
    {
        Preset(application_page);
        mExecutePrescalerValue = execute_prescaler_value;
    }


    // Procedura generica chiamata dal manager quando entra un nuovo utente
    protected void ChangeUser(LinkedTreeMap json_user_actions)
    {
        // A module built without a welcome layout has no button to show or hide. The same holds
        // for SetVisible and GetVisible.
        if (mWelcomeButton == null)
            return;
        boolean module_enabled = TncJson.TcnJsonGetBooleanValue(json_user_actions, mModuleId, "enabled");

        if (module_enabled)
            mWelcomeButton.GetLayout().setVisibility(View.VISIBLE);
        else
            mWelcomeButton.GetLayout().setVisibility(View.GONE);
    }


    // Procedura generica chiamata dal manager quando attivato il modulo
    protected void Activate()
    {
        // Da Implementare per dare un senso all'applicazione chiamata
    }


    // Procedure generica chiamata dal manager di modulo
    public void Execute()
    {
        // Order per tick: fast work, then the data-change hook, then slow work.
        DoFastExecute();

        // Se presenti dati di variazione, eseguo differentemente
        if (mDataChanged)
        {
            // Cleared before the hook runs, so a change flagged inside DoDataChanged is handled on
            // the next tick.
            mDataChanged = false;
            DoDataChanged();
        }

        // Se non ho impostato il prescaler per l'esecuzione "lenta" esco subito: attivo esecuzione "veloce" solo
        if (mExecutePrescalerValue == 0)
            return;

        // Eseguo la parte di routine "lenta" quando l'ho impostata e arriva il suo momento (prescaler)
        if (++mExecutePrescalerCounter >= mExecutePrescalerValue)
        {
            mExecutePrescalerCounter = 0;
            DoSlowExecute();
        }
    }


    // Funzioni da implementare all'interno dei moduli in dipendenza dalle necessità di Esecuzione, Modifica e Informazione
    public void DoFastExecute()
    { }

    public void DoSlowExecute()
    { }

    public void DoDataChanged()
    { }

    // Impostazione del database tcn
    protected void PresetDatabase(TcnDatabase database, TcnDriverTableJson json_database_table)
    { }

    // Impostazione visibilità modulo
    public void SetVisible(Boolean visible)
    {
        if (mWelcomeButton == null)
            return;
        if (visible)
            mWelcomeButton.GetLayout().setVisibility(View.VISIBLE);
        else
            mWelcomeButton.GetLayout().setVisibility(View.GONE);
    }


    // Impostazione visibilità modulo
    public boolean GetVisible()
    {
        return mWelcomeButton != null && mWelcomeButton.GetLayout().getVisibility() == View.VISIBLE;
    }


    // Dammi il tipo di modulo per capire chi sei
    public String GetId()
    {
        return mModuleId;
    }


    // Dammi il sub tipo di modulo per capire chi sei
    public String GetSubId()
    {
        return mModuleSubId;
    }


    // Ritorno il flag per capire se ha dati il modulo
    public Boolean HasData()
    {
        return false;
    }


    // Impostazione del colore di fondo
    public void SetBackgroundColor(int color_id)
    {
        // Takes a color value, not a resource id. mLayoutMain must be set first, or this throws.
        mLayoutMain.setBackgroundColor(color_id);
    }
}
