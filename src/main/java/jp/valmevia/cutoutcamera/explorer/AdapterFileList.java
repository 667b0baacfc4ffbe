/*
 * Lists the readable subdirectories and extension-matching files of one directory under a fixed
 * root for a RecyclerView, and turns taps on its rows into navigation or file selection. The
 * constructor falls back to the root when the start path does not begin with it, then calls
 * refresh. refresh fills list with an optional ".." entry, then sorted directories, then sorted
 * files, and updates current and the path label. Once attached, the adapter passes every touch to
 * MotionDetection. onMotionTapUp maps a tap to a row, enters a directory through refresh or
 * highlights a file, and reports either to the Callback.
 */
package jp.valmevia.cutoutcamera.explorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.utility.MotionDetection;

public class AdapterFileList extends RecyclerView.Adapter<AdapterFileList.ViewHolder> implements MotionDetection.OnDetectionListener, RecyclerView.OnItemTouchListener {
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    public interface Callback {
        void onFileListSelectFile(File file);
        void onFileListSelectDir(File dir);
    }

    private static final String PARENT_DIR = "..";

    /**
     * Entry names relative to current, in display order; ".." is the only entry that is not a
     * child of current.
     */
    private List<String> list = new ArrayList<>();
    /**
     * The row view currently highlighted, kept so its highlight can be cleared directly when
     * another row is picked.
     */
    private View selectView;
    /**
     * Adapter position of the selected file, or -1 for none; onBindViewHolder redraws the
     * highlight from it.
     */
    private int select = -1;
    private MotionDetection gesture;
    private RecyclerView recyclerView;
    private Callback callback;
    private TextView textPath;
    private String root;
    private File current;
    private String[] extension;
    private int layout;
    private Bitmap iconFolder;
    private int colorHighlight;

    public AdapterFileList(Context c, String root, String path, String[] ext, TextView textPath, Callback cb, @LayoutRes int item) {
        this.gesture = new MotionDetection(c, this);
        this.callback = cb;
        this.textPath = textPath;
        this.layout = item;
        this.root = root;
        path = path.startsWith(root) ? path : root;
        iconFolder = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_folder_24dp);
        colorHighlight = ContextCompat.getColor(c, R.color.explorerSelection);

        setExtension(ext);
        refresh(path);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    public void release() {
        if (iconFolder != null) {
            iconFolder.recycle();
        }
        iconFolder = null;
        if (recyclerView != null) {
            recyclerView.removeOnItemTouchListener(this);
        }
        gesture = null;
        callback = null;
        textPath = null;
        selectView = null;
        recyclerView = null;
    }

    /**
     * Copies the array so later changes by the caller do not alter the filter; null makes
     * FileFilterExtension reject every file, so only directories are listed.
     */
    private void setExtension(String... ext) {
        if (ext == null) {
            extension = null;
        } else {
            extension = new String[ext.length];
            System.arraycopy(ext, 0, extension, 0, ext.length);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        recyclerView = rv;
        rv.addOnItemTouchListener(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater i = LayoutInflater.from(parent.getContext());
        View v = i.inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View v = holder.itemView;

        // The item layout must contain views with ids text and image.
        TextView t = v.findViewById(R.id.text);
        ImageView i = v.findViewById(R.id.image);

        String s = list.get(position);
        t.setText(s);
        // Whether the row is a directory is checked on disk at each bind; ".." resolves against
        // current the same way.
        File f = new File(current, s);
        if (f.isDirectory()) {
            i.setImageBitmap(iconFolder);
        } else {
            i.setImageBitmap(null);
        }

        // The background is set or cleared on every bind, so a recycled view never keeps an old
        // row's highlight.
        if (select == position) {
            v.setBackground(new ColorDrawable(colorHighlight));
        } else {
            v.setBackground(null);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gesture.onTouchEvent(e);
        // Returning false leaves scrolling and child touches to the RecyclerView; the gesture
        // detector only observes the events.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onMotionTapUp(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // The event came through onInterceptTouchEvent, so its coordinates are already in the
        // RecyclerView's space.
        View v = recyclerView.findChildViewUnder(x, y);
        if (v != null) {
            int n = recyclerView.getChildAdapterPosition(v);
            String s = list.get(n);
            File f;
            // ".." maps to the parent of current rather than to a child named "..".
            if (s.equals(PARENT_DIR)) {
                f = current.getParentFile();
            } else {
                f = new File(current, s);
            }
            // An entry removed since the last refresh is ignored.
            if (!f.exists()) {
                return;
            }
            // The selection is cleared before refresh because the new listing reuses positions;
            // the directory is reported only when refresh accepted it.
            if (f.isDirectory()) {
                select = -1;
                if (selectView != null) {
                    selectView.setBackground(null);
                }
                selectView = null;
                if (refresh(f.getAbsolutePath())) {
                    if (callback != null) {
                        callback.onFileListSelectDir(f);
                    }
                }
            } else {
                // The position is remembered so the highlight survives rebinding, and it moves
                // from the old row view to this one.
                select = n;
                if (selectView != null) {
                    selectView.setBackground(null);
                }
                v.setBackground(new ColorDrawable(colorHighlight));
                selectView = v;
                if (callback != null) {
                    callback.onFileListSelectFile(f);
                }
            }
        }
    }

    @Override
    public void onMotionLongPress(MotionEvent e) {

    }

    /**
     * Returns true only when the directory exists, its path string begins with root and listing it
     * succeeds; otherwise list and current stay unchanged. Example: root /storage/emulated/0,
     * directory /storage/emulated/0/DCIM holding folder Camera and a.jpg with extension {".jpg"},
     * gives [.., Camera, a.jpg].
     */
    public boolean refresh(String directory) {
        boolean result = false;
        File path = new File(directory);
        if (path.exists() && directory.startsWith(root)) {
            File[] dirs = path.listFiles(new FileFilterDir());
            File[] files = path.listFiles(new FileFilterExtension(extension));
            // The label changes once the first two checks pass, before the listing is known to
            // have succeeded.
            textPath.setText(path.getPath());
            if (dirs != null) {
                current = path;

                list.clear();
                Arrays.sort(dirs);
                Arrays.sort(files);
                // No ".." entry at the root, so navigation cannot climb above it.
                if (!path.getAbsolutePath().equals(root) && path.getParentFile() != null) {
                    list.add(PARENT_DIR);
                }
                for(File d : dirs) {
                    list.add(d.getName());
                }
                for(File f : files) {
                    list.add(f.getName());
                }
                notifyDataSetChanged();

                result = true;
            }
        }
        return result;
    }

    /**
     * Only the file name is lower-cased, so extensions must be given in lower case: "photo.JPG"
     * matches ".jpg", but nothing matches ".JPG".
     */
    private static class FileFilterExtension implements FileFilter {
        private String[] ext;

        public FileFilterExtension(String[] extension) {
            this.ext = extension;
        }
        @Override
        public boolean accept(File file) {
            boolean accepted = false;
            if (ext != null && !file.isDirectory() && file.canRead()) {
                for(String e : ext) {
                    if (file.getName().toLowerCase().endsWith(e)) {
                        accepted = true;
                        break;
                    }
                }
            }
            return accepted;
        }
    }

    /**
     * Hidden and unreadable directories are left out.
     */
    private static class FileFilterDir implements FileFilter {
        @Override
        public boolean accept(File file) {
            return (file.isDirectory() && file.canRead() && !file.isHidden());
        }
    }

}
