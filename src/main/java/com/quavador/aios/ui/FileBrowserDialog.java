/*
 * A dialog that lets the user walk the external storage tree and saves the chosen path under the
 * "log_cache_folder" preference. onCreate lists currentPath into the items list that backs an
 * ArrayAdapter. The home and up buttons and FileItemClickListener rewrite currentPath, then post
 * FileListRefresher, which refills items from listEntries. Mode 1 mirrors the path in a TextView,
 * while mode 2 takes a file name from an EditText and appends ".wf" on confirm. The
 * package-private fields are shared with both helper classes, and the views exist only after
 * onCreate has run.
 */
package com.quavador.aios.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.R;
import com.quavador.aios.storage.PrefUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * class name: FileBrowserDialog <BR>
 * class description: 文件浏览弹出框 <BR>
 */
public class FileBrowserDialog extends Dialog implements View.OnClickListener {

    ArrayAdapter<String> adapter;
    /**
     * The adapter holds this same list instance, so FileListRefresher must clear and refill it in
     * place rather than assign a new list.
     */
    ArrayList<String>    items = new ArrayList<String>();
    Context              context;
    private ListView       listView;
    private Button         homeButton;
    private Button         upButton;
    private Button         confirmButton;
    private LinearLayout   contentLayout;
    TextView         pathView;
    private EditText       nameInput;
    /**
     * The path being browsed; the buttons, the item listener and the refresher all read and
     * overwrite it.
     */
    String currentPath;
    // mode==1
    // 文件浏览弹出框。外部提供extensions,弹出框让用户选择文件，返回这个文件名。
    // mode==2
    // 初始化弹出框的时候不用传extensions,目的是让用户选择目录，文件名用默认的，需要的时候返回这个路径下的文件名
    int                  mode  = 1;
    /**
     * Each entry is compared with the lower-cased tail of a file path, so an entry with upper-case
     * letters never matches; null means only directories are listed.
     */
    private String[]         extensions = null; // 存放文件后缀名的数组

    // 刷新列表
    Runnable      refresher = new FileListRefresher(FileBrowserDialog.this);
    /** 点击列表项：进入目录或返回上一级目录 **/
    private AdapterView.OnItemClickListener itemClickListener = new FileItemClickListener(FileBrowserDialog.this);



    /**
     * @param context
     * @param mode
     *            弹出框模式：取文件、存文件
     * @param extension
     *            文件后缀名
     * @param currentDir
     *            目录路径
     */
    public FileBrowserDialog(Context context, int mode, String[] extension, String currentDir) {
        // Only stores the arguments; no view is looked up until onCreate.
        super(context);
        this.context = context;
        this.mode = mode;
        extensions = extension;
        currentPath = currentDir;

    }

    // 获取插入设备根目录
    private String getStorageRoot() {
        // Returns null unless the external storage state is MEDIA_MOUNTED; resetToRoot then falls
        // back to "/".
        String rootDir = null;
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取根目录
        }
        if (sdDir != null) {
            rootDir = sdDir.toString();
        }
        return rootDir;
    }

    // listView里展示的文件列表
    final List<String> listEntries(String path) {
        // Collects directory names plus files whose path ends in an entry of extensions. ".." is
        // added only when listFiles returns null or nothing matched, so the list is never empty
        // and the user can still climb up.
        List<String> filenames = new ArrayList<String>();
        String relativePath = "";
        File[] files = new File(path).listFiles();
        if (files == null) {
            filenames.add("..");
        } else {
            for (File file : files) {
                if (file.isDirectory()) {
                    String filePath = file.toString();
                    // Keeps the text after the last slash, e.g. "/sdcard/Music" becomes "Music".
                    relativePath = filePath.substring(filePath.lastIndexOf("/") + 1, filePath
                            .length());
                    filenames.add(relativePath);
                }
                if (file.isFile() && extensions != null) {
                    for (int i = 0; i < extensions.length; i++) {
                        int extensionLen = extensions[i].length();
                        // Takes as many trailing characters as the extension has, e.g. ".txt"
                        // against "/sdcard/a.TXT" yields ".txt", which matches.
                        String suffix = file.getPath().substring(
                                file.getPath().length() - extensionLen).toLowerCase();
                        if (suffix.equals(extensions[i])) { // 判断后缀名是否合法
                            // The name is added once for each matching entry, and it keeps its
                            // original case.
                            filenames.add(file.getName());
                        }
                    }
                }
            }
        }
        if (filenames.size() == 0) {
            filenames.add("..");
        }
        return filenames;

    }

    // 刷新到根目录
    private String resetToRoot() {
        // getStorageRoot may return null here, which is why "/" is substituted.
        currentPath = getStorageRoot();
        if (currentPath == null) {
            currentPath = "/";
        }
        return currentPath;

    }

    // 上一级目录
    final String getParentPath(String path) {
        // For example, "/sdcard/Music" gives "/sdcard". A path whose only slash is the leading
        // one, such as "/sdcard" or "/", comes back unchanged, so going up stops at a top-level
        // directory.
        int pos = path.lastIndexOf("/");
        // Strips one trailing slash first, so "/sdcard/Music/" is treated as "/sdcard/Music".
        if (pos > 0 && pos == path.length() - 1) {
            path = path.substring(0, path.length() - 1);
            pos = path.lastIndexOf("/");
        }
        String parentPath = path.substring(0, pos);
        if (pos == 0) {
            parentPath = path;
        }
        return parentPath;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Home and up change currentPath and then post the refresher, which reloads the list.
        // pathView exists only in mode 1, which is why its update is guarded.
        if (v.getId() == homeButton.getId()) {
            // 回到根目录
            currentPath = resetToRoot();
            if (mode == 1)
                pathView.setText(currentPath);
            new Handler().post(refresher);
        } else if (v.getId() == upButton.getId()) {
            // 回到上一层目录
            currentPath = getParentPath(currentPath);
            if (mode == 1)
                pathView.setText(currentPath);
            new Handler().post(refresher);
        } else if (v.getId() == confirmButton.getId()) {
            // 返回选择的文件路径/用户新建的文件路径
            if (mode == 2) {
                // For example, "/sdcard/logs" with the name "trip" becomes "/sdcard/logs/trip.wf".
                // In mode 1 the saved value is whatever currentPath holds, which is a file path if
                // a file entry was tapped.
                currentPath = currentPath + "/" + nameInput.getEditableText().toString() + ".wf";
            }
            Toast.makeText(context, currentPath, Toast.LENGTH_SHORT).show();
            // The application context is used, so the preference write does not depend on this
            // dialog's context.
            PrefUtil.putString(AIOSApplication.getContext(), "log_cache_folder", currentPath);
            dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_file_browser);
        // A null or empty starting directory falls back to the storage root.
        if (TextUtils.isEmpty(currentPath)) {
            currentPath = resetToRoot();
        }

        // The cast holds because listEntries builds an ArrayList.
        items = (ArrayList<String>) listEntries(currentPath);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);

        listView = (ListView) findViewById(R.id.files);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        homeButton = (Button) findViewById(R.id.homebutton);
        homeButton.setOnClickListener(this);

        upButton = (Button) findViewById(R.id.upbutton);
        upButton.setOnClickListener(this);

        confirmButton = (Button) findViewById(R.id.confirmbutton);
        confirmButton.setOnClickListener(this);

        contentLayout = (LinearLayout) findViewById(R.id.dialog_content);

        // A mode other than 1 or 2 adds neither view, and the confirm button then saves
        // currentPath unchanged.
        if (mode == 1) {
            // 创建一个TextView,显示当前路径
            pathView = new TextView(context);
            contentLayout.addView(pathView);
            pathView.setText(currentPath);
        } else if (mode == 2) {
            // 创建一个EditText,用户定义文件名
            nameInput = new EditText(context);
            // TextView.setWidth and setHeight take pixels, not density-independent units.
            nameInput.setWidth(240);
            nameInput.setHeight(70);
            nameInput.setGravity(Gravity.CENTER);
            nameInput.setPadding(0, 2, 0, 0);

            contentLayout.addView(nameInput);
            // Pre-filled name, so confirming without editing saves ".../wfFileName.wf".
            nameInput.setText("wfFileName");
        }

    }

}
