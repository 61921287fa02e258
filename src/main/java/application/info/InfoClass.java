/*
 * Drives the info screen. The constructor looks up its views in Shared.mActivity and attaches the
 * click and long-click listeners. Show(type) hides the other screens, gives the list a new
 * InfoListViewAdapter for that type, hides all five action buttons, then sets the title and shows
 * the buttons allowed by the application level, demo status and the logged user's permitted
 * actions. The click listener maps the pressed button and the stored mType either to a
 * Shared.CloudObj.Show code or to launching TcnDeviceSetupActivity with a DeviceType extra and a
 * request code. Hide clears the InfoShow flag and hides the layout.
 */
package application.info;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.adapters.InfoListViewAdapter;
import application.parcare.Shared;

import eu.solraren.parcare.R;

import solraren.library.debugger.TcnDebugger;
import solraren.library.device.TcnDeviceSetupActivity;

public class InfoClass  {

    /**
     * Buttons are matched by identity against the fields, and the action depends on the mType set
     * by the last Show. For example, Action1 on INFO_STATUS starts device setup with DeviceType 1
     * and request code 510, whose result returns to Shared.mActivity.
     */
    private View.OnClickListener InfoOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Action1 maps install to code 100, device to 550, status to setup type 1, and license
            // to 450.
            if (view == ButtonAction1) {
                switch (mType) {
                    case INFO_INSTALL:
                        Shared.CloudObj.Show( 100 , false );
                        break;
                    case INFO_DEVICE:
                        Shared.CloudObj.Show( 550 , false );
                        break;
                    case INFO_STATUS:
                        Intent intent = new Intent( Shared.mActivity , TcnDeviceSetupActivity.class);
                        intent.putExtra( "DeviceType" , 1);
                        Shared.mActivity.startActivityForResult(intent, 510 );
                        break;
                    case INFO_LICENSE:
                        Shared.CloudObj.Show( 450 , false );
                        break;
                    default:
                        break;
                }
            }
            // Action2 maps install to 500, status to setup type 2 with request 500, and license to
            // 400; on device it does nothing.
            if (view == ButtonAction2) {
                switch (mType) {
                    case INFO_INSTALL:
                        Shared.CloudObj.Show( 500 , false );
                        break;
                    case INFO_DEVICE:
                        break;
                    case INFO_STATUS:
                        Intent intent = new Intent( Shared.mActivity , TcnDeviceSetupActivity.class);
                        intent.putExtra( "DeviceType" , 2);
                        Shared.mActivity.startActivityForResult(intent, 500 );
                        break;
                    case INFO_LICENSE:
                        Shared.CloudObj.Show( 400 , false );
                        break;
                    default:
                        break;
                }
            }
            // Action3 acts only for install (code 600) and status (setup type 3, request 520).
            if (view == ButtonAction3) {
                switch (mType) {
                    case INFO_INSTALL:
                        Shared.CloudObj.Show( 600 , false );
                        break;
                    case INFO_DEVICE:
                        break;
                    case INFO_STATUS:
                        Intent intent = new Intent( Shared.mActivity , TcnDeviceSetupActivity.class);
                        intent.putExtra( "DeviceType" , 3);
                        Shared.mActivity.startActivityForResult(intent, 520 );
                        break;
                    case INFO_LICENSE:
                        break;
                    default:
                        break;
                }
            }

            // Buttons 4 and 5 act only on the status screen, with request codes 530 and 540.
            if ((view == ButtonAction4) && (mType == INFO_STATUS)) {
                Intent intent = new Intent( Shared.mActivity , TcnDeviceSetupActivity.class);
                intent.putExtra( "DeviceType" , 4 );
                Shared.mActivity.startActivityForResult(intent, 530 );
            }

            if ((view == ButtonAction5) && (mType == INFO_STATUS)) {
                Intent intent = new Intent( Shared.mActivity , TcnDeviceSetupActivity.class);
                intent.putExtra( "DeviceType" , 5 );
                Shared.mActivity.startActivityForResult(intent, 540 );
            }
        }
    };


    /**
     * These values are shared with InfoListViewAdapter, which uses them to choose which table to
     * list.
     */
    public static final int INFO_INSTALL = 0;
    public static final int INFO_DEVICE = 1;
    public static final int INFO_STATUS = 2;
    public static final int INFO_LICENSE = 3;

    /**
     * Stays -1 until the first Show; no case matches -1, so clicks before that do nothing.
     */
    int mType = -1;

    /**
     * Static, so it is shared by every instance. Show sets it to true and Hide sets it to false.
     */
    public static Boolean InfoShow = true;
    
    private ListView ListViewMain;
    RelativeLayout LayoutMain;
    LinearLayout LayoutButton;
    Button ButtonAction1;
    Button ButtonAction2;
    Button ButtonAction3;
    Button ButtonAction4;
    Button ButtonAction5;
    TextView TextViewTitolo;
    TextView TextViewDetail;
    ImageView ImageIcon;

    /**
     * Returning true consumes the long press, so no ordinary click follows it.
     */
    private View.OnLongClickListener ImageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            TcnDebugger.TcnDebuggerClearFiles();
            return true;
        }
    };

    /**
     * Every view is looked up in Shared.mActivity, so that activity's current layout must already
     * contain these ids. A missing id leaves a null field, and the listener setup below would then
     * fail.
     */
    public InfoClass() {

        LayoutMain = ( RelativeLayout ) Shared.mActivity.findViewById(R.id.Info_Layout_Main);
        ListViewMain = ( ListView ) Shared.mActivity.findViewById(R.id.Info_ListView_Main);
        LayoutButton = ( LinearLayout ) Shared.mActivity.findViewById(R.id.Info_Layout_Buttons);
        ButtonAction1 = ( Button ) Shared.mActivity.findViewById(R.id.Info_Button_Action1);
        ButtonAction2 = ( Button ) Shared.mActivity.findViewById(R.id.Info_Button_Action2);
        ButtonAction3 = ( Button ) Shared.mActivity.findViewById(R.id.Info_Button_Action3);
        ButtonAction4 = ( Button ) Shared.mActivity.findViewById(R.id.Info_Button_Action4);
        ButtonAction5 = ( Button ) Shared.mActivity.findViewById(R.id.Info_Button_Action5);
        TextViewTitolo = ( TextView ) Shared.mActivity.findViewById(R.id.info_TextView_Titolo);
        TextViewDetail = ( TextView ) Shared.mActivity.findViewById(R.id.Info_TextView_Detail);
        ImageIcon = ( ImageView ) Shared.mActivity.findViewById(R.id.Info_ImageView_Icon);

        ImageIcon.setOnLongClickListener( ImageLongClickListener );

        ButtonAction1.setOnClickListener( InfoOnClickListener );
        ButtonAction2.setOnClickListener( InfoOnClickListener );
        ButtonAction3.setOnClickListener( InfoOnClickListener );
        ButtonAction4.setOnClickListener( InfoOnClickListener );
        ButtonAction5.setOnClickListener( InfoOnClickListener );

    }

    public void Hide() {
        InfoShow = false;
        LayoutMain.setVisibility( View.GONE );
    }

    /**
     * Each call builds a new adapter, so the list reflects the tables as they are at that moment.
     */
    public void Show( int InfoType ) {

        Shared.HideAll();

        InfoShow = true;

        LayoutMain.setVisibility( View.VISIBLE );
        
        InfoListViewAdapter aInfoListViewAdapter = new InfoListViewAdapter( Shared.mActivity , InfoType);
        ListViewMain.setAdapter(aInfoListViewAdapter);

        // Azzera lista visibile bottoni 
        ButtonAction1.setVisibility( View.GONE );
        ButtonAction2.setVisibility( View.GONE );
        ButtonAction3.setVisibility( View.GONE );
        ButtonAction4.setVisibility( View.GONE );
        ButtonAction5.setVisibility( View.GONE );

        // The button bar is shown even when every button stays hidden.
        LayoutButton.setVisibility( View.VISIBLE );

        // Stored before the switch because the click listener reads it later to decide each
        // button's action.
        mType = InfoType;

        switch( mType )
        {
	        case INFO_INSTALL:
	            TextViewTitolo.setText("Parametri Installazione");

	        // Needs level 5 or higher plus a per-action permission for each button. The labels are
	        // set whether or not the buttons end up visible.
	        if( ( Shared.ApplicationLevel >= 5  ) )
	        {
	            if( Shared.LogInObj.TestLoggedUserInfoActions("installalldata")) ButtonAction1.setVisibility( View.VISIBLE );
	            if( Shared.LogInObj.TestLoggedUserInfoActions("deletealldata")) ButtonAction2.setVisibility( View.VISIBLE );
	            if( Shared.LogInObj.TestLoggedUserInfoActions("updatebatch")) ButtonAction3.setVisibility( View.VISIBLE );
	
	            ButtonAction1.setText("ESEGUI INSTALLAZIONE");
	            ButtonAction2.setText("CANCELLA TUTTI I DATI");
	            ButtonAction3.setText("AGGIORNA INSTALLAZIONE");
	        }
	        break;
	        case INFO_DEVICE:
	            TextViewTitolo.setText("Parametri Dispositivo");

	        // Level exactly 3 outside demo shows install; level exactly 5 in demo shows the slave
	        // button. Any other level shows no device button.
	        if( ( Shared.ApplicationLevel == 3  ) && ! Shared.DemoStatus ) 
	        {
	            ButtonAction1.setVisibility( View.VISIBLE );
                ButtonAction1.setText("INSTALLA DISPOSITIVO");
	        }

            if( ( Shared.ApplicationLevel == 5  ) && Shared.DemoStatus )
            {
                ButtonAction2.setVisibility( View.VISIBLE );
                ButtonAction2.setText("DISPOSITIVO SLAVE");
            }
	        break;
        	case INFO_STATUS:
                TextViewTitolo.setText( "Parametri Stato" );

	        // Each of the five install buttons has its own permission, checked only at level 5 or
	        // higher outside demo mode.
	        if( ( Shared.ApplicationLevel >= 5  ) && ! Shared.DemoStatus )
	        {

                if( Shared.LogInObj.TestLoggedUserInfoActions("installprinter") )    ButtonAction1.setVisibility( View.VISIBLE );
                if( Shared.LogInObj.TestLoggedUserInfoActions("installscanner") )    ButtonAction2.setVisibility( View.VISIBLE );
                if( Shared.LogInObj.TestLoggedUserInfoActions("installdisplay" )  )    ButtonAction3.setVisibility( View.VISIBLE );
                if( Shared.LogInObj.TestLoggedUserInfoActions("installregister")  )    ButtonAction4.setVisibility( View.VISIBLE );
                if( Shared.LogInObj.TestLoggedUserInfoActions("installwifissid")  )    ButtonAction5.setVisibility( View.VISIBLE );
                
                ButtonAction1.setText("INSTALLA STAMPANTE");
	            ButtonAction2.setText("INSTALLA SCANNER");
	            ButtonAction3.setText("INSTALLA DISPLAY");
                ButtonAction4.setText("INSTALLA REGISTER");
                ButtonAction5.setText("INSTALLA WIFI SSID");
	            
	        }
	        break;
        	case INFO_LICENSE:
	            TextViewTitolo.setText("Parametri Licenza");

	        // Level 1 passes even in demo mode and gets Action1 without a permission check, while
	        // Action2 still needs "updateapplication". For example, a level 1 user with no
	        // permissions sees only AGGIORNA LICENZA.
	        if( ( ( Shared.ApplicationLevel >= 5 ) && ! Shared.DemoStatus ) || (  Shared.ApplicationLevel == 1 ) )
	        {
	            if( ( Shared.LogInObj.TestLoggedUserInfoActions("updatelicense") ) || ( Shared.ApplicationLevel == 1 ) ) ButtonAction1.setVisibility( View.VISIBLE );
	            if( Shared.LogInObj.TestLoggedUserInfoActions("updateapplication")) ButtonAction2.setVisibility( View.VISIBLE );
	
	            ButtonAction1.setText("AGGIORNA LICENZA");
	            ButtonAction2.setText("AGGIORNA APPLICAZIONE");
	        }
	        break;
        }// fine switch
        
        // The detail text shows for levels below 5 other than 1 and 3, for example 0, 2 or 4, and
        // is hidden for every other level.
        if( ( Shared.ApplicationLevel < 5  ) && ( Shared.ApplicationLevel != 3 ) && ( Shared.ApplicationLevel != 1 ) ) TextViewDetail.setVisibility( View.VISIBLE );
			else TextViewDetail.setVisibility( View.GONE );
		
	}
}
