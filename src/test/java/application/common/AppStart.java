package application.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solraren.library.android.generic.TcnApplication;

/**
 * The start (README): the data-server stand-in and MainActivity in Robolectric, pointed at it; runs
 * the main looper while the app syncs and prints what the screen shows. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness().startServer();
        try {
            app.startApp(app.port);
            System.out.println("== data server stand-in on 127.0.0.1:" + app.port);
            System.out.println("== start-up screen:\n" + AppHarness.texts(app.activity.findViewById(R.id.startup_Layout_Main)));
            AppHarness.runUntil(() -> Shared.sWelcomeModule.mVisible, 60000);
            AppHarness.runUntil(() -> false, 3000);
            System.out.println("== level " + TcnApplication.ApplicationLevel + ", welcome "
                    + (Shared.sWelcomeModule.mVisible ? "shown" : "not shown") + ":\n"
                    + AppHarness.texts(app.activity.findViewById(R.id.welcome_Layout_Main)));
            android.view.Menu menu = ((android.support.v7.widget.Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.append(menu.getItem(i).getTitle()).append("\n");
            System.out.println("== options menu:\n" + items);
        } finally {
            app.stop();
        }
    }
}
