/*
 * Sample Android screen that wires form fields to TelnobexSOTAPI calls. onCreate starts the
 * logger, requests runtime permissions as one batch and creates the single API instance with the
 * app data directory; every later handler calls through that instance. The secure, restore and
 * delete handlers form a chain over fixed names in TelnobexLogs on external storage: Test.txt
 * becomes Test.txt.gxk, which is restored to RestoredTest.txt, which is deleted last. Image
 * capture launches the camera with request code 0, and onActivityResult encodes the returned
 * bitmap as PNG, reads it back and sends the bytes with SendData. Lat/long capture configures a
 * GPSTracker from the form and calls Run.
 */
package telnobex.jtsotsampleapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import telnobex.TelnobexSOTAPI;
import telnobex.LoggerTelnobex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sample screen that drives TelnobexSOTAPI. Each button handler reads the API token from the form
 * and reports the result in a dialog or in the log.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Null until fnCaptureLatLong first runs; each call there assigns a fresh tracker.
     */
    GPSTracker gps = null;
    /**
     * Set once in onCreate; the button handlers and onActivityResult all call through it.
     */
    TelnobexSOTAPI telnobexSOTAPI = null;

    /**
     * Private data directory of the app, set in onCreate; onActivityResult writes temp.png here,
     * and the API receives it through setAppDataPath.
     */
    String strAppDir = "";

    private enum PermissionErrorType {
        ErrorStorage,
        WarningContacts,
    }

    /**
     * Used by onCreate for the batch request and matched by onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_FOR_ALL_PERMISSIONS  = 1;
    private final int REQUEST_CODE_FOR_CONTACTS_PERMISSIONS  = 2;
    private final int REQUEST_CODE_FOR_STORAGE_PERMISSIONS  = 3;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialized before any other LoggerTelnobex call in this class, including the progress
        // message logged while creating the API below.
        LoggerTelnobex.fnInitialize(getApplicationContext());


        // Requested as one batch: if any entry is not yet granted, the whole array goes to
        // requestPermissions.
        String PERMISSION[] = {
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        // Checks in array order; for example, with CAMERA granted and ACCESS_FINE_LOCATION
        // missing, index 1 triggers a request for all five entries.
        for(int iIndex = 0; iIndex < PERMISSION.length; iIndex++) {

            if (!doesUserHavePermission(PERMISSION[iIndex])) {


                // request all permissions at once if any one is missing
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSION,
                        REQUEST_CODE_FOR_ALL_PERMISSIONS
                );

                // Without the break, each further missing entry would issue another request with
                // the same array.
                break;
            }

        }


        // dataDir is the app's private folder, so writes there need no storage permission.
        ApplicationInfo apps = getApplicationContext().getApplicationInfo();
        strAppDir = apps.dataDir;

        // A recreated activity, for example after rotation, starts with a null field and builds a
        // new instance here.
        if(telnobexSOTAPI ==  null) {
            LoggerTelnobex.fnLogProgress("Creaating instance of SOTAPI.");
            telnobexSOTAPI = new TelnobexSOTAPI(getApplicationContext());
            telnobexSOTAPI.setAppDataPath(strAppDir);
        }
    }

    public void fnCaptureImage(View view) {
        try {
            EditText et = findViewById(R.id.editAPIToken);
            String strToken = et.getText().toString();

            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, 0);

        } catch (Exception ex) {
            LoggerTelnobex.fnLogException("fnCaptureImage", ex);
        }
    }

    /**
     * Secures Test.txt from the TelnobexLogs folder on external storage into Test.txt.gxk beside
     * it, passing the entered token. A return of 0 means success; any other value shows
     * getError().
     */
    public void fnSecureFile(View view) {
        try {
            EditText et = findViewById(R.id.editAPIToken);
            String strToken = et.getText().toString();


            // The paths are fixed, so the restore and delete handlers find this handler's output
            // by the same names.
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TelnobexLogs");

            // Concatenation uses File.toString(), the path the File was built from, giving
            // <external>/TelnobexLogs/Test.txt.
            String strTestFile = directory + "/Test.txt";

            // The output name is the input plus .gxk, the exact name fnRestoreFile reads back.
            int nRet = telnobexSOTAPI.SecureFile(strTestFile, strTestFile + ".gxk", strToken);

            if(nRet == 0) {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                dlgAlert.setMessage("File secured successfully.");
                dlgAlert.setTitle("JT SOT");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.setCancelable(true);
                // A second setPositiveButton replaces the first, so the dialog shows one Ok button
                // that only dismisses it.
                dlgAlert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                dlgAlert.create().show();
            }
            else {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                // getError is read straight after the failing call so the dialog reports that
                // call's error.
                dlgAlert.setMessage("Failed to secure file, error : " + telnobexSOTAPI.getError());
                dlgAlert.setTitle("JT SOT");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                dlgAlert.create().show();
            }
        } catch (Exception ex) {
            // Exceptions from the API or the dialog code are only logged; no dialog is shown then.
            LoggerTelnobex.fnLogException("fnSecureFile", ex);
        }
    }

    /**
     * Reads the Test.txt.gxk written by fnSecureFile, so that handler must have succeeded first,
     * and passes the token now in the form.
     */
    public void fnRestoreFile(View view) {
        try {
            EditText et = findViewById(R.id.editAPIToken);
            String strToken = et.getText().toString();


            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TelnobexLogs");

            String strTestFile = directory + "/Test.txt.gxk";
            // A name different from Test.txt, so the source of the secure step is not overwritten.
            String strDestFile = directory + "/RestoredTest.txt";

            int nRet = telnobexSOTAPI.RestoreFile(strTestFile, strDestFile, strToken);
            if(nRet == 0) {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                dlgAlert.setMessage("File restored successfully.");
                dlgAlert.setTitle("JT SOT");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                dlgAlert.create().show();
            }
            else {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                dlgAlert.setMessage("Failed to restore file, error : " + telnobexSOTAPI.getError());
                dlgAlert.setTitle("JT SOT");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                dlgAlert.create().show();
            }
        } catch (Exception ex) {
            LoggerTelnobex.fnLogException("fnRestoreFile", ex);
        }
    }


    /**
     * Removes RestoredTest.txt, the output of fnRestoreFile, through the API; DeleteFile takes
     * only the path, so the entered token plays no part.
     */
    public void fnDeleteFile(View view) {
        try {
            EditText et = findViewById(R.id.editAPIToken);
            String strToken = et.getText().toString();


            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TelnobexLogs");

            String strDestFile = directory + "/RestoredTest.txt";

            int nRet = telnobexSOTAPI.DeleteFile(strDestFile);
            // Same convention as the other file handlers: 0 is success, anything else shows
            // getError.
            if(nRet == 0) {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                dlgAlert.setMessage("File deleted successfully.");
                dlgAlert.setTitle("JT SOT");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                dlgAlert.create().show();
            }
            else {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                dlgAlert.setMessage("Failed to delete file, error : " + telnobexSOTAPI.getError());
                dlgAlert.setTitle("JT SOT");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                dlgAlert.create().show();
            }
        } catch (Exception ex) {
            LoggerTelnobex.fnLogException("fnDeleteFile", ex);
        }
    }

    /**
     * Builds a fresh GPSTracker, sets its public fields from the form and then calls Run, so the
     * fields must be assigned before Run.
     */
    public void fnCaptureLatLong(View view) {
        try {
            gps = new GPSTracker(getApplicationContext());

            EditText et = findViewById(R.id.editAPIToken);
            String strToken = et.getText().toString();

            EditText etSotUrl = findViewById(R.id.editJTSOTURL);
            String sotURL = etSotUrl.getText().toString();

            EditText etInterval = findViewById(R.id.editLatLongCaptureFrequecy);
            String strInterval = etInterval.getText().toString();
            // parseInt throws NumberFormatException on empty or non-numeric text such as "" or
            // "5s"; the catch below logs it and Run is never reached.
            int nInterval = Integer.parseInt(strInterval);

            // seconds to milliseconds
            nInterval = nInterval*1000;

            gps.nSampleInterval = nInterval;
            gps.strSOTUrl = sotURL;
            // The tracker receives the API token as its customer ID.
            gps.strCustomerID =  strToken;
            LoggerTelnobex.fnLogProgress("Starting Lat Long capture with following parameters, Interval : " +
                                        nInterval + ", SOTURL : " + sotURL );
            gps.Run();

        } catch (Exception ex) {
            LoggerTelnobex.fnLogException("fnCaptureLatLong", ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            // 0 is the camera request code from fnCaptureImage; a cancelled capture is skipped.
            if(requestCode == 0 && resultCode == RESULT_OK) {
                EditText et = findViewById(R.id.editAPIToken);
                String strToken = et.getText().toString();

                EditText etSotUrl = findViewById(R.id.editJTSOTURL);
                String sotURL = etSotUrl.getText().toString();


                // The result Intent carries only a small thumbnail Bitmap under "data"; null
                // extras throw here and are caught by the outer catch.
                Bitmap mphoto = (Bitmap) data.getExtras().get("data");
                try {
                    // getByteCount is the Bitmap's memory size (row bytes times height), not a
                    // file size.
                    int nBytes =  mphoto.getByteCount();

                    LoggerTelnobex.fnLogProgress("image size" + nBytes);

                    // Fixed name, so each capture overwrites the previous temp.png.
                    String filename = strAppDir + "/temp.png";
                    FileOutputStream out = new FileOutputStream(filename);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    mphoto.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    File file = new File(filename);
                    // The buffer is sized to the file length so the whole PNG fits in one array.
                    int size = (int) file.length();
                    byte[] bytes = new byte[size];
                    try {
                        FileInputStream fis = new FileInputStream(file);
                        BufferedInputStream buf = new BufferedInputStream(fis);
                        // If opening or reading fails, the catches only log it and execution still
                        // reaches SendData with this same array.
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                        fis.close();
                    } catch (FileNotFoundException e) {
                        LoggerTelnobex.fnLogException("onActivityResult FileNotFoundException.", e);
                    } catch (IOException e) {
                        LoggerTelnobex.fnLogException("onActivityResult IOException.", e);
                    }

                    // The PNG byte count, usually far smaller than the raw size logged above.
                    LoggerTelnobex.fnLogProgress("compressed size" + bytes.length);
                    LoggerTelnobex.fnLogProgress("Sending image data with following parameters, SOTURL : " +
                            sotURL);


                    int nResult = telnobexSOTAPI.SendData(bytes, strToken, "2");

                    LoggerTelnobex.fnLogProgress("SendData returned : " +
                            nResult);


                    // A non-zero result is treated as failure, as in the file handlers, and is
                    // only logged.
                    if( nResult != 0)
                        LoggerTelnobex.fnLogProgress("Error : " +
                            telnobexSOTAPI.getError());

                    // Reached only when nothing above threw; otherwise temp.png stays until the
                    // next capture overwrites it.
                    file.delete();
                }catch(Exception e) {
                    LoggerTelnobex.fnLogException("onActivityResult After capturing.", e);
                }


            }
        } catch (Exception ex) {
            LoggerTelnobex.fnLogException("onActivityResult for capturing image.", ex);
        }
    }


    /**
     * Used only by the loop in onCreate; true means PERMISSION_GRANTED.
     */
    private boolean doesUserHavePermission(String strPermission) {
        int result = getApplicationContext().checkCallingOrSelfPermission(strPermission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Both cases return without acting, so a denied permission shows up only later, as a
        // handler failure that gets logged.
        switch (requestCode) {
            case REQUEST_CODE_FOR_STORAGE_PERMISSIONS: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // nothing further to do once granted
                }
                return;
            }
            case REQUEST_CODE_FOR_ALL_PERMISSIONS: {

                // grantResults follows the requested array order, so index 0 is CAMERA and index 1
                // is ACCESS_FINE_LOCATION; the other three results are not examined.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults.length > 0
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // nothing further to do once granted
                }
                return;
            }
        }
    }}
