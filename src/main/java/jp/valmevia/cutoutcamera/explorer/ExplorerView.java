/*
 * Wraps the file list in a view with up to three storage cards, one per storage root returned by
 * SAFUtil. For each storage it remembers the last directory entered, and it also remembers which
 * storage was chosen, in the default SharedPreferences under keys built from keyStoragePath.
 * fileInit or dirInit must run first: it stores the key, callback and extensions, rebuilds the
 * cards through loadPath, restores the saved storage number and builds an AdapterFileList through
 * init. Tapping a card repeats loadPath and init for that storage. File and directory choices from
 * the adapter are forwarded to the Callback, and directory choices are also saved.
 */
package jp.valmevia.cutoutcamera.explorer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.utility.SAFUtil;

public class ExplorerView extends LinearLayout implements AdapterFileList.Callback, View.OnClickListener {
    /**
     * Maps a card's view id to its storage index, filled in the constructor from resList.
     */
    private HashMap<Integer, Integer> idMap = new HashMap<>();
    /**
     * The order here fixes each card's storage index; storages beyond the third are never shown.
     */
    private List<Integer> resList = Arrays.asList(R.id.cardStorage0, R.id.cardStorage1, R.id.cardStorage2);

    private List<String> storagePath = new ArrayList<>();
    private List<String> storageRoot;
    private String keyStoragePath;
    private Callback callback;
    private DividerItemDecoration divider;
    /**
     * Index of the storage whose list is shown; used as the key suffix when a directory is saved.
     */
    private int current;
    private String[] extension;

    public interface Callback {
        void onExplorerChangeStorage(int number, String root, String path);
        void onExplorerSelectFile(File file);
        void onExplorerSelectDir(File dir);
    }

    public ExplorerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        divider = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        for(int i = 0; i < resList.size(); i++) {
            idMap.put(resList.get(i), i);
        }
    }

    /**
     * Returns the starting path for the saved storage, which is the saved directory or that
     * storage's root; with no storage found, the picker stays empty and null is returned.
     */
    public String fileInit(String prefKey, String[] ext, Callback c) {
        keyStoragePath = prefKey;
        callback = c;
        extension = ext;
        loadPath();
        int n = loadStorageNumber(getContext(), 0);
        // A saved number beyond the storages found now falls back to the first; for example, saved
        // 2 with two roots gives 0.
        n = (n < storagePath.size()) ? n : 0;
        current = n;
        // resList always holds three ids, so this works even when no storage was found.
        accent(resList.get(n));
        if (storagePath.isEmpty()) {
            return null;
        }
        String p = storagePath.get(n);
        try {
            init(storageRoot.get(n), p);
        } catch (NullPointerException ex) {
            return p;
        }
        return p;
    }

    public String dirInit(String prefKey, Callback c) {
        return fileInit(prefKey, null, c);
    }

    /**
     * Hides every card, then shows one per root, up to three, and rebuilds storagePath in the same
     * index order as storageRoot; storageRoot itself may hold more roots than there are cards.
     */
    private void loadPath() {
        Context c = getContext();
        List<String> root = SAFUtil.getExternalStorageDirs(c);
        storageRoot = root;
        List<String> path = storagePath;
        for(int i : resList) {
            findViewById(i).setVisibility(View.GONE);
        }
        path.clear();
        for(int i = 0; i < root.size() && i < resList.size(); i++) {
            String r = root.get(i);
            String p = loadStoragePath(c, i, r);
            if (!new File(p).exists()) { // 保存したパスが存在しなければルートを使う
                p = r;
            }
            path.add(p);
            View v = findViewById(resList.get(i));
            v.setOnClickListener(this);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The previous adapter is released first, which also removes its touch listener from the
     * RecyclerView before the new adapter attaches its own.
     */
    public void init(String root, String path) {
        AdapterFileList o = getAdapter();
        if (o != null) {
            o.release();
        }
        Context c = getContext();
        TextView tv = findViewById(R.id.textPath);
        AdapterFileList a = new AdapterFileList(c, root, path, extension, tv, this, R.layout.explorer_item);
        RecyclerView r = findViewById(R.id.listFiles);
        r.setAdapter(a);
        r.setLayoutManager(new LinearLayoutManager(c));
        // The divider is used only in file mode; removing it first keeps repeated init calls from
        // stacking it.
        if (extension != null) {
            r.removeItemDecoration(divider);
            r.addItemDecoration(divider);
        }
    }

    private AdapterFileList getAdapter() {
        RecyclerView r = findViewById(R.id.listFiles);
        return (AdapterFileList) r.getAdapter();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    public void release() {
        RecyclerView r = findViewById(R.id.listFiles);
        if (r != null) {
            r.removeItemDecoration(divider);
            AdapterFileList a = getAdapter();
            if (a != null) {
                a.release();
            }
        }
        for(int i : resList) {
            View v = findViewById(i);
            v.setOnClickListener(null);
        }
        divider = null;
        callback = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cardStorage0:
        case R.id.cardStorage1:
        case R.id.cardStorage2:
            int id = v.getId();
            if (idMap.containsKey(id)) {
                loadPath();
                List<String> r = storageRoot;
                List<String> p = storagePath;
                int n = idMap.get(id);
                // Guards against a card whose index has no storage root.
                if (n < r.size()) {
                    init(r.get(n), p.get(n));
                    current = n;
                    accent(id);
                    saveStorageNumber(getContext(), n);
                    if (callback != null) {
                        callback.onExplorerChangeStorage(n, r.get(n), p.get(n));
                    }
                }
            }
            break;
        }
    }

    private void accent(int id) {
        Context c = getContext();
        int color = ContextCompat.getColor(c, R.color.explorerAccent);
        int def = ContextCompat.getColor(c, R.color.explorerCard);
        // The elevation is one density-independent pixel converted to pixels; at density 3.0 it is
        // 3 px.
        float dp = c.getResources().getDisplayMetrics().density;
        for(int i : resList) {
            CardView v = findViewById(i);
            if (i == id) {
                v.setCardBackgroundColor(color);
            } else {
                v.setCardBackgroundColor(def);
            }
            v.setCardElevation(dp);
        }
    }

    @Override
    public void onFileListSelectFile(File file) {
        if (callback != null) {
            callback.onExplorerSelectFile(file);
        }
    }

    @Override
    public void onFileListSelectDir(File dir) {
        if (callback != null) {
            callback.onExplorerSelectDir(dir);
        }
        // Saved under the shown storage's index, so the next loadPath opens this directory; with
        // prefKey "photo" and storage 1 the key is "photo-1".
        saveStoragePath(getContext(), current, dir.getPath());
    }

    /**
     * commit writes synchronously before returning.
     */
    private void saveString(Context c, String key, String value) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = s.edit();
        e.putString(key, value);
        e.commit();
    }

    private String loadString(Context c, String key, String def) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(c);
        return s.getString(key, def);
    }

    private void saveInt(Context c, String key, int value) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = s.edit();
        e.putInt(key, value);
        e.commit();
    }

    private int loadInt(Context c, String key, int def) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(c);
        return s.getInt(key, def);
    }

    private void saveStoragePath(Context c, @IntRange(from=0) int storage, String path) {
        String k = keyStoragePath + "-" + storage;
        saveString(c, k, path);
    }

    private String loadStoragePath(Context c, @IntRange(from=0) int storage, String def) {
        String k = keyStoragePath + "-" + storage;
        return loadString(c, k, def);
    }

    private void saveStorageNumber(Context c, @IntRange(from=0) int number) {
        // The storage number shares the prefix; with prefKey "photo" the key is "photo-number".
        String k = keyStoragePath + "-number";
        saveInt(c, k, number);
    }

    private int loadStorageNumber(Context c, @IntRange(from=0) int def) {
        String k = keyStoragePath + "-number";
        return loadInt(c, k, def);
    }

}
