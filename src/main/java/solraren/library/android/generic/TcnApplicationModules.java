/*
 * Keeps the static list of every module, filled by each module's constructor, and drives the
 * modules together. It looks them up by id, forwards user changes to each one, and runs a
 * one-second tick on a handler. Start begins the tick and Stop ends it. Each tick calls every
 * module's Execute in registration order, which runs the module's fast work, any pending
 * data-change work and its prescaled slow work.
 */
package solraren.library.android.generic;

import android.os.Handler;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import solraren.library.memdatabase.TcnDatabase;
import solraren.library.memdatabase.TcnDriverTableJson;

public class TcnApplicationModules implements Runnable
{
    /**
     * Shared static list, so modules registered through any instance are seen by all; nothing here
     * removes entries.
     */
    public static List<TcnApplicationModule> mApplicationModulesList = new ArrayList<>();

    /**
     * Handler() binds to the looper of the thread that builds this object, so the ticks run on
     * that thread.
     */
    private final Handler handler = new Handler();
    private volatile long startTime;
    private volatile long elapsedTime;


    public void Activate(String module_id)
    {
        // Only the first module with a matching id is activated; later modules with the same id
        // but other sub ids are skipped.
        for (int cnt = 0; cnt < mApplicationModulesList.size(); cnt++)
        {
            TcnApplicationModule module = mApplicationModulesList.get(cnt);
            if (module.mModuleId.equals(module_id))
            {
                module.Activate();
                return;
            }
        }
    }


    // Procedura generica chiamata dal applicazione
    public void ChangeUser(LinkedTreeMap json_user_actions)
    {
        for (int cnt = 0; cnt < mApplicationModulesList.size(); cnt++)
        {
            TcnApplicationModule module = mApplicationModulesList.get(cnt);
            module.ChangeUser(json_user_actions);
        }
    }


    // Procedure generica chiamata dal timer creato in applicazione
    public void Execute()
    {
        for (int cnt = 0; cnt < mApplicationModulesList.size(); cnt++)
        {
            TcnApplicationModule module = mApplicationModulesList.get(cnt);
            module.Execute();
        }
    }


    // Routine handler eseguita in modalità ThreadTimer
    public void run()
    {
        Execute();
        // elapsedTime is -1 only between Start and Stop, so a tick that is already running when
        // Stop is called does not repost itself.
        if (elapsedTime == -1)
        {
            // Ricapito dopo un secondo
            handler.postDelayed(this, 1000);
        }
    }


    // Ferma e riavvia il timer
    public void Start()
    {
        startTime = System.currentTimeMillis();
        elapsedTime = -1;
        // Removing pending callbacks first keeps repeated Start calls from running two tick chains
        // at once.
        handler.removeCallbacks(this);
        handler.post(this);
    }


    public void Stop()
    {
        // Any value other than -1 ends the reposting; here it becomes the milliseconds elapsed
        // since Start.
        elapsedTime = System.currentTimeMillis() - startTime;
        handler.removeCallbacks(this);
    }


    public void PresetDatabase(String module_id, TcnDatabase database, TcnDriverTableJson json_database_table)
    {
        for (int cnt = 0; cnt < mApplicationModulesList.size(); cnt++)
        {
            TcnApplicationModule module = mApplicationModulesList.get(cnt);
            if (module.mModuleId.equals(module_id))
            {
                module.PresetDatabase(database, json_database_table);
                return;
            }
        }
    }


    public TcnApplicationModule GetModule(String module_id, String module_sub_id)
    {
        // Returns null when no module matches both the id and the sub id.
        TcnApplicationModule module = null;

        for (TcnApplicationModule module_cmp : mApplicationModulesList)
        {
            if (module_cmp.mModuleId.equals(module_id) && module_cmp.mModuleSubId.equals(module_sub_id))
            {
                module = module_cmp;
                break;
            }
        }

        return module;
    }

    public TcnApplicationModule GetModule(String module_id)
    {
        TcnApplicationModule module = null;

        for (TcnApplicationModule module_cmp : mApplicationModulesList)
        {
            if (module_cmp.mModuleId.equals(module_id))
            {
                module = module_cmp;
                break;
            }
        }

        return module;
    }

}
