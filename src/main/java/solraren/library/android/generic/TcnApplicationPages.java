/*
 * Keeps the static list of every page, filled by each page's constructor, and applies hide, back
 * and tick operations to all pages in registration order. Start and Stop control a one-second tick
 * on the creating thread's handler, which calls each page's Execute in the same way as the module
 * manager's timer.
 */
package solraren.library.android.generic;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class TcnApplicationPages implements Runnable
{
    public static List<TcnApplicationPage> mApplicationPagesList = new ArrayList<TcnApplicationPage>();

    private final Handler handler = new Handler();
    private volatile long startTime;
    private volatile long elapsedTime;


    // Nasconde tutte le pagine gestite
    public void Hide()
    {
        for (int cnt = 0; cnt < mApplicationPagesList.size(); cnt++)
        {
            TcnApplicationPage page = mApplicationPagesList.get(cnt);
            page.Hide();
        }
    }


    // Metà dell'invio comando Back per riportarmi indietro pagina per pagina
    public boolean BackPressed()
    {
        // The first page that is not GONE consumes the press; false means no page was showing, so
        // the caller can handle back itself. Every registered page must be preset first, because
        // Back reads its layout.
        for (int cnt = 0; cnt < mApplicationPagesList.size(); cnt++)
        {
            TcnApplicationPage page = mApplicationPagesList.get(cnt);
            if (page.Back())
                return true;
        }

        return false;
    }


    public void Execute()
    {
        for (int cnt = 0; cnt < mApplicationPagesList.size(); cnt++)
        {
            TcnApplicationPage page = mApplicationPagesList.get(cnt);
            page.Execute();
        }
    }


    // Routine handler eseguita in modalità ThreadTimer
    public void run()
    {
        Execute();
        // Ticks repost only while elapsedTime is -1, which Start sets; Stop replaces it and
        // removes the pending tick.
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
        handler.removeCallbacks(this);
        handler.post(this);
    }


    public void Stop()
    {
        elapsedTime = System.currentTimeMillis() - startTime;
        handler.removeCallbacks(this);
    }
}
