/*
 * Writes a string map to a file at the root of external storage as key_value pairs separated by
 * semicolons, and reads such a file back as tokens sorted by the dd.MM.yyyy date at their start.
 * Both methods check the external storage state first and turn failures into a message or an empty
 * list instead of an exception.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.os.Environment;

import pritedor.herzberg.com.stepcounter.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DataFileHelper {

    private Context context;

    DataFileHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns a message for the user: the item count with the items_exported text on success,
     * otherwise the grantStoragePermission text, both when storage is not mounted and when writing
     * fails.
     */
    String exportToFile(String fileName, Map<String, String> dataSet){
        String info =context.getResources().getString(R.string.grantStoragePermission);
        int itemCount=0;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File (sdCard.getAbsolutePath());
                dir.mkdirs();
                File file = new File(dir, fileName);
                if(!file.exists()){ file.createNewFile();}  //create

                // FileWriter without append replaces earlier content. Entries follow the map's own
                // iteration order, so a map of "12.03.2018" to "500" writes 12.03.2018_500; and a
                // null map leaves an empty file and a count of 0.
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                    if(dataSet!=null){
                        itemCount=dataSet.size();
                        Iterator it = dataSet.keySet().iterator();
                        while(it.hasNext()){
                            String key = (String)it.next();
                            String wert = dataSet.get(key);
                            bw.append(key+"_"+wert+";");
                            }
                        }
                }
            }
            catch(Exception e) {e.printStackTrace(); return info; }

            info = itemCount + " " + context.getResources().getString(R.string.items_exported);
        }
        else{
            info =context.getResources().getString(R.string.grantStoragePermission); //externalStorage not mounted!
            return info;
        }
        return info;
    }

    /**
     * Read-only storage is enough here. A missing or unreadable file is only printed, so the
     * result is empty or holds whatever was read before the failure.
     */
    List<String> readSortedDates(String fileName){
        List<String> allDates = new ArrayList<>();

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File (sdCard.getAbsolutePath());
                dir.mkdirs();
                File file = new File(dir, fileName);

                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    Collections.addAll(allDates, line.split(";"));
                }

                br.close();
            }
            catch(Exception e) {e.printStackTrace(); }

            // DateFormat.parse reads only as much as it needs from the start of the text, so a
            // token like 12.03.2018_500 sorts by 12.03.2018. A token that fails to parse compares
            // as equal to any other.
            Collections.sort(allDates, new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    { return compareDates((String)o1, (String)o2); }

                    public int compareDates(String o1, String o2)
                    { int res=0;

                        // A new formatter is made for each comparison, so the comparator holds no
                        // SimpleDateFormat state between calls.
                        SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy");

                        try {
                            Date date1 = sdf1.parse(o1);
                            Date date2 =sdf1.parse(o2);

                            if(date1.after(date2)) { res=1; }
                            else if (date1.before(date2)){ res=-1; }
                            } catch (ParseException e1)  {      }

                        return res;
                    }
                 } );

            return allDates;
        }
        else{
            //externalStorage not mounted!
            return allDates;
        }

    }
}
