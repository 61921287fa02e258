/*
 * Manages attachments, text notes and camera photos, kept in per-key folders on external storage.
 * The static Preset must run before the activity opens: it stores the counter button, builds the
 * folder paths from the key and can wipe them. onCreate wires the add-text and add-photo icons and
 * the list taps, and lists both folders once the camera/storage permission check passes; otherwise
 * the activity finishes. After a note is saved or a photo returns, the adapter is rebuilt and
 * RefreshButton writes the file count onto the button. Store renames a key's folders to a new key.
 */
package application.attachments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import application.adapters.AttachmentsListViewAdapter;
import application.common.R;
import application.utility.RequestPermissions;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.utility.TcnFiles;

public class AttachmentsActivity extends Activity
{
    /**
     * The request code that onActivityResult matches to recognise the camera result.
     */
    public static final int CAMERA_IMAGE_REQUEST = 1;
    ImageView IvAddNewText;
    ImageView IvAddNewCamera;
    ListView ListViewMain;
    private AttachmentsListViewAdapter adapter;



    public static int[] AttachmentsIconsArray = {
            R.drawable.app_icon_text_150x150,
            R.drawable.app_icon_camera_150x150
    };


    /**
     * The key is appended with no separator, so key "123" gives ".../Attachments/123".
     */
    public static final String ImagesBaseFolder =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ParCare/Attachments/";
    public static final String TextBaseFolder = Environment.getExternalStorageDirectory() + "/Documents/ParCare/Attachments/";
    /**
     * These are static so Preset can set them before any instance exists; they stay empty until
     * Preset runs.
     */
    private static String ImagesPathFolder = "";
    private static String TextPathFolder = "";



    private String mImageFileName;
    private String mTextFileName;
    String mCurrentPhotoPath;
    /**
     * Static so both Preset and the instance methods reach it; when it is null, RefreshButton does
     * nothing.
     */
    static Button mButton;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {



        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_attachment_activity);

        IvAddNewText = (ImageView) findViewById(R.id.attachment_activity_addnewtext);
        IvAddNewText.setClickable(true);
        IvAddNewText.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                PopUpAttachmentNewText();

            }

        });

        IvAddNewCamera = (ImageView) findViewById(R.id.attachment_activity_addnewcamera);
        IvAddNewCamera.setClickable(true);
        IvAddNewCamera.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                ImageTake();
            }

        });

        ListViewMain = (ListView) findViewById(R.id.attachment_ListView_Main);

        ListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id)
            {
                String extensionfile = adapter.getItemExtension(position);
                String pathfile = adapter.getItemFullPath(position);
                String namefile = adapter.getItemFileName(position);


                // The extension is compared in upper case, so "txt" and "TXT" both open the
                // editor; any extension other than TXT or JPG is ignored.
                if ( extensionfile.toUpperCase().equals("TXT") )
                {
                    // The existing file name is passed on so that saving overwrites this file
                    // instead of creating a new one.
                    PopUpAttachmentEditText( TcnFiles.TcnReadStringAsFile("", pathfile), namefile);
                }
                else if ( extensionfile.toUpperCase().equals("JPG") )
                {
                    PopUpAttachmentImage( pathfile );
                }


            }
        });



        // Permission is checked on the main activity, not on this one; without permission the
        // activity closes without listing anything.
        if (RequestPermissions.CheckAndRequestPermissionsCameraStorage(TcnApplication.mMainActivity))
        {
            // carry on the normal flow, as the case of permissions  granted.
            adapter = new AttachmentsListViewAdapter(this, TextPathFolder, ImagesPathFolder);
            ListViewMain.setAdapter(adapter);
        }
        else
        {
            //not permitted
            finish();
        }






    }

    /**
     * With pDelete, both folders and their contents are removed. Each deletion has its own try
     * block, so a failure on the image folder does not stop the text folder being deleted.
     * RefreshButton then shows the count for the new key, which is blank after a wipe.
     */
    public static void Preset(Button pButton, String pKey, boolean pDelete)
    {
        mButton = pButton;
        ImagesPathFolder = ImagesBaseFolder + pKey;
        TextPathFolder = TextBaseFolder + pKey;

        if ( pDelete )
        {
            try
            {
                FileUtils.deleteDirectory(new File(ImagesPathFolder));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                FileUtils.deleteDirectory(new File(TextPathFolder));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        RefreshButton();

    }



    /**
     * Creates the folder and then an empty file whose Uri is passed as EXTRA_OUTPUT, so the camera
     * writes into it. The name is kept in mImageFileName so that ImageNotTaken can delete the file
     * on cancel. If the folder cannot be created, no camera is launched.
     */
    public void ImageTake()
    {
        try
        {
            FileUtils.forceMkdir(new File(ImagesPathFolder));
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            return;
        }




        // Millisecond resolution gives distinct names to two shots taken within the same second.
        mImageFileName = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS'.jpg'").format(new Date());
        try
        {
            File mPhotoFile = new File(ImagesPathFolder, mImageFileName);
            mPhotoFile.createNewFile();
            Uri photoUri = Uri.fromFile(mPhotoFile);
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(cameraIntent, CAMERA_IMAGE_REQUEST);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilding the adapter rescans both folders, so the new photo appears in the list.
     */
    public void ImageTaken()
    {
        RefreshButton();


        adapter = new AttachmentsListViewAdapter(this, TextPathFolder, ImagesPathFolder);
        ListViewMain.setAdapter(adapter);


    }

    /**
     * Deletes the empty placeholder made by ImageTake so it is neither counted nor listed.
     */
    public void ImageNotTaken()
    {
        File imgFile = new File(ImagesPathFolder, mImageFileName);
        imgFile.delete();


        adapter = new AttachmentsListViewAdapter(this, TextPathFolder, ImagesPathFolder);
        ListViewMain.setAdapter(adapter);

    }


    /**
     * Counts files recursively in both folders, and a missing folder adds zero. For example, 2
     * notes and 3 photos give "5", while zero files clear the button text.
     */
    private static void RefreshButton()
    {
        if ( mButton == null ) return;


        int totfile = 0;
        File TextFolder = new File(TextPathFolder);
        File ImagesFolder = new File(ImagesPathFolder);


        if ( TextFolder.isDirectory() )
        {
            totfile += FileUtils.listFiles(TextFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE).size();
        }
        if ( ImagesFolder.isDirectory() )
        {
            totfile += FileUtils.listFiles(ImagesFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE).size();
        }

        mButton.setText(totfile != 0 ? String.valueOf(totfile) : "");



    }


    /**
     * Relies on mTextFileName having been set by one of the text popups; a missing folder is
     * created first, and on failure nothing is written.
     */
    private void SaveTextFile(String pValue)
    {
        try
        {
            FileUtils.forceMkdir(new File(TextPathFolder));
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            return;
        }

        TcnFiles.TcnWriteStringAsFile(TextPathFolder, mTextFileName, pValue);

        RefreshButton();

        adapter = new AttachmentsListViewAdapter(this, TextPathFolder, ImagesPathFolder);
        ListViewMain.setAdapter(adapter);


    }


    /**
     * Each folder is renamed only if it exists, so a key that has only photos moves only its image
     * folder.
     */
    public static void Store( String pIndexOld, String pIndexNew)
    {

        File TextFolderOld = new File(TextBaseFolder + pIndexOld);
        File TextFolderNew = new File(TextBaseFolder + pIndexNew);
        if ( TextFolderOld.isDirectory() )
        {
            TextFolderOld.renameTo(TextFolderNew);
        }

        File ImagesFolderOld = new File(ImagesBaseFolder + pIndexOld);
        File ImagesFolderNew = new File(ImagesBaseFolder + pIndexNew);
        if ( ImagesFolderOld.isDirectory() )
        {
            ImagesFolderOld.renameTo(ImagesFolderNew);
        }

    }




    //*****************************************************************************
    //  Pop Up Edit Text
    //*****************************************************************************

    private void PopUpAttachmentNewText()
    {
        // A new timestamped name is chosen each time the popup opens; an empty result saves
        // nothing.
        mTextFileName = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS'.txt'").format(new Date());
        TcnShowPopUp Prompt = new TcnShowPopUp()
        {
            @Override
            protected void OnDoIt()
            {
                if ( !StrResult.equals("") )
                {
                    SaveTextFile(StrResult);
                }

            }
        };
        Prompt.TcnTextShowPopUp(this, "NUOVO ALLEGATO", "", R.drawable.app_icon_attachment_512x512, true, false);

    }

    private void PopUpAttachmentEditText( String pTextToEdit, String pExistFile )
    {
        mTextFileName = pExistFile;
        TcnShowPopUp Prompt = new TcnShowPopUp()
        {
            @Override
            protected void OnDoIt()
            {
                if ( !StrResult.equals("") )
                {
                    SaveTextFile(StrResult);
                }

            }
        };
        Prompt.TcnTextShowPopUp(this, "EDIT ALLEGATO", pTextToEdit, R.drawable.app_icon_attachment_512x512, true, false);

    }


    /**
     * OnDoIt is empty, so this popup only displays the image.
     */
    private void PopUpAttachmentImage( String pImageToEdit )
    {
        TcnShowPopUp Prompt = new TcnShowPopUp()
        {
            @Override
            protected void OnDoIt()
            {

            }
        };
        Prompt.TcnImageShowPopUp(this, "ALLEGATO", pImageToEdit, R.drawable.app_icon_attachment_512x512, true);


    }




    //*****************************************************************************
    //  onActivityResult
    //*****************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the camera request is handled; any result other than RESULT_OK, such as a cancel,
        // goes to ImageNotTaken.
        if (requestCode == AttachmentsActivity.CAMERA_IMAGE_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                ImageTaken();
            }
            else
            {
                ImageNotTaken();
            }
        }
    }


}
