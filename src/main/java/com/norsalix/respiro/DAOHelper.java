/*
 * Persists a single object under the app-private file "respiroSettings" using Java serialization.
 * loadSettings reads it back and saveSettings overwrites it. Both methods print and swallow every
 * exception, so a missing or unreadable file yields null, and a failed write gives the caller no
 * signal. The CONTENT_COUNT_* values are the keys of the settings map that MainActivity stores
 * here.
 */
package com.norsalix.respiro;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DAOHelper {

    public final static int SETTINGS_APP=1;
    public final static int SETTINGS_WDGT=8;

    /**
     * These values are the Integer keys of the settings map, so each must stay distinct or one
     * setting would overwrite another.
     */
    public final static int CONTENT_COUNT_INHALE=100;
    public final static int CONTENT_COUNT_EXHALE=300;
    public final static int CONTENT_COUNT_HOLD=200;
    public final static int CONTENT_COUNT_REPEAT=400;

    public static final Object loadSettings(Context context) {

        // stays null when the settings file cannot be read
        Object settings = null;

        // Load and save must use the same name, or saved values would never be read back.
        String fileName = "respiroSettings";

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = context.openFileInput(fileName);
            ois = new ObjectInputStream(fis);

            // Returns whatever object graph was last written. The caller casts it, so the type
            // passed to saveSettings decides what comes back here.
            settings = ois.readObject();
            ois.close();
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            // If the ObjectInputStream constructor threw, ois is still null and only the raw file
            // stream is closed below.
            if(ois != null){
                try{
                    ois.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            if(fis != null){
                try{
                    fis.close();
                }catch(Exception e){}
            }
        }


        return settings;
    }

    public static final void saveSettings(Object settings, Context context) {

        String fileName = "respiroSettings";

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            // MODE_PRIVATE replaces any existing contents, so each save must write the complete
            // object rather than a change.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(settings);
            oos.close();
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if(oos != null){
                try{
                    oos.close();
                }catch(Exception e){}
            }
            if(fos != null){
                try{fos.close();}catch(Exception e){}
            }

        }

    }
}
