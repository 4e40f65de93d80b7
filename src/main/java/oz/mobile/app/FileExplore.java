/*
 * Shows a dialog-based browser over external storage that lists folders and audio files and
 * returns the one the user picks. loadFileList rebuilds fileList and adapter for the current path.
 * Each navigation clears fileList, changes path and reloads, then removes and re-shows the dialog
 * so that onCreateDialog builds it from the new list. folderStack records the folders entered, and
 * firstLvl marks the root, where no up entry is added and cancelling finishes the activity. A
 * picked file goes into the static SelectedFile and is reported as RESULT_OK.
 */
package oz.mobile.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileExplore extends Activity {
    private static final String TAG = "FileExplore";
    private static final int        DIALOG_LOAD_FILE = 1000;

    /**
     * Names of the folders entered from the root, newest last; popping one is how the parent path
     * is recovered.
     */
    ArrayList<String>       folderStack = new ArrayList<String>();
    ListAdapter             adapter;
    /**
     * True at the root. It decides whether an up entry is prepended and whether cancel goes up a
     * level or closes the activity.
     */
    private Boolean         firstLvl = true;
    /**
     * Browsing starts at the external storage root.
     */
    private File            path = new File(Environment.getExternalStorageDirectory() + "");
    private String          chosenFile;
    private Item[]          fileList;
    /**
     * Static so the caller can read the pick after this activity finishes; it is assigned only
     * when a file is picked.
     */
    public static File      SelectedFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFileList();
        showDialog(DIALOG_LOAD_FILE);
        // Stays RESULT_CANCELED unless a file is picked.
        setResult(RESULT_CANCELED);
    }

    private void loadFileList() {
        try {
            // Errors from mkdirs are ignored. If the path still does not exist, fileList stays as
            // it was, which is null after navigating, and no adapter is built.
            path.mkdirs();
        }
        catch (SecurityException e) {
        }
        if (path.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    boolean accept = false;
                    File sel = new File(dir, filename);
                    if (!sel.isHidden()) {
                        // A file passes when its name contains .3gp, .3ga or .mp3 anywhere, not
                        // only as a suffix; hidden entries are rejected before this test.
                        if (sel.isFile() && null != filename && (filename.contains(".3gp") || filename.contains(".3ga") || filename.contains(".mp3"))) {
                            accept = true;
                        }
                        else if (sel.isDirectory()) {
                            accept = true;
                        }
                    }
                    return accept;
                }
            };

            // list returns null when the path cannot be read as a directory, and in that case
            // fileList is left unchanged.
            String[] fList = path.list(filter);
            if (null != fList) {
                fileList = new Item[fList.length];
                for (int i = 0; i < fList.length; i++) {
                    fileList[i] = new Item(fList[i], R.drawable.file_icon);
                    File sel = new File(path, fList[i]);
                    if (sel.isDirectory()) {
                        fileList[i].icon = R.drawable.directory_icon;
                    }
                }
                // Below the root, an up entry is inserted at index 0 and the other entries shift
                // down by one, so fileList[which] still matches the row the adapter shows.
                if (!firstLvl) {
                    Item temp[] = new Item[fileList.length + 1];
                    for (int i = 0; i < fileList.length; i++) {
                        temp[i + 1] = fileList[i];
                    }
                    temp[0] = new Item(getString(R.string.file_explore_up_folder), R.drawable.directory_up);
                    fileList = temp;
                }
            }
        }
        if (null == fileList) {
            return;
        }

        adapter = new ArrayAdapter<Item>(this,
                android.R.layout.select_dialog_item, android.R.id.text1,
                fileList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view
                        .findViewById(android.R.id.text1);
                // put the image on the text view
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        fileList[position].icon, 0, 0, 0);

                // Converts 5 dp to pixels with rounding; for example, a density of 1.5 gives 7.5 +
                // 0.5 = 8 px.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);

                return view;
            }
        };
    }

    /**
     * One list row: the name that toString shows, plus the drawable placed to its left.
     */
    private class Item {
        public String file;
        public int icon;
        public Item(String file, int icon) {
            this.file = file;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return file;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With no list to show, a bare dialog is returned with no title, adapter or cancel
        // handling.
        if (null == fileList) {
            dialog = builder.create();
            return dialog;
        }

        switch (id) {
            case DIALOG_LOAD_FILE:
                builder.setTitle(getString(R.string.file_explore_add_conversation_title));
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (!firstLvl)
                        {
                            String s = folderStack.remove(folderStack.size() - 1);
                            // Cuts the path at the last occurrence of the popped name. For
                            // example, /sdcard/Music/Rock with Rock popped becomes the string
                            // /sdcard/Music/.
                            path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));
                            fileList = null;

                            if (folderStack.isEmpty()) {
                                firstLvl = true;
                            }

                            loadFileList();
                            // removeDialog discards the cached dialog, so showDialog calls
                            // onCreateDialog again with the reloaded list.
                            removeDialog(DIALOG_LOAD_FILE);
                            showDialog(DIALOG_LOAD_FILE);
                        }
                        else
                            FileExplore.this.finish();
                    }
                });
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chosenFile = fileList[which].file;
                        File sel = new File(path + "/" + chosenFile);
                        // A directory is entered: its name is pushed and path moves into it.
                        if (sel.isDirectory())
                        {
                            firstLvl = false;
                            folderStack.add(chosenFile);

                            fileList = null;
                            path = new File(sel + "");
                            loadFileList();
                            removeDialog(DIALOG_LOAD_FILE);
                            showDialog(DIALOG_LOAD_FILE);
                        }
                        else if (chosenFile.equalsIgnoreCase(getString(R.string.file_explore_up_folder)) && !sel.exists()) {
                            String s = folderStack.remove(folderStack.size() - 1);

                            path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));

                            fileList = null;
                            if (folderStack.isEmpty()) {
                                firstLvl = true;
                            }
                            loadFileList();
                            removeDialog(DIALOG_LOAD_FILE);
                            showDialog(DIALOG_LOAD_FILE);
                        }
                        else {
                            // Any other entry is a chosen audio file.
                            SelectedFile = sel;
                            setResult(RESULT_OK);
                            FileExplore.this.finish();
                        }
                    }
                });
                break;
        }
        dialog = builder.show();
        return dialog;
    }
}
