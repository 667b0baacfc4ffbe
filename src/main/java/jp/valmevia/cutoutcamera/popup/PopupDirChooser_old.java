/*
 * Offers a full-screen directory browser that lists the readable, non-hidden subdirectories of the
 * current folder, with a ".." entry whenever a parent exists. Tapping an entry, Up or Home calls
 * refresh, which rebuilds the title and list for the new folder, and Decide passes the current
 * path to the callback and closes the popup. current is the state that ties these together:
 * refresh sets it, and the buttons and list clicks read it.
 */
package jp.valmevia.cutoutcamera.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;

import jp.valmevia.cutoutcamera.R;

public class PopupDirChooser_old implements PopupWindow.OnDismissListener, AdapterView.OnItemClickListener, View.OnClickListener
{
  /**
   * List entry standing for the parent directory; onItemClick maps it to current's parent.
   */
  private static final String PARENT_DIR = "..";
  /**
   * Path that a list click will not enter.
   */
  private static final String ROOT_DIR = "/";
  private static final String FS = File.separator;

  private PopupWindow popup;
  /**
   * Folder whose listing is shown; Decide, Up and list clicks all resolve against it.
   */
  private File current;
  private Callback callback;
  /**
   * Folder that the Home button reloads.
   */
  private String pathHome;

  private TextView title;
  private ListView listView;

  //----------------------------------------
  public PopupDirChooser_old(Context context, String pathStart, String pathHome, Callback callback)
  {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.popup_dir_chooser, null);

    popup = new PopupWindow( layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
    this.callback = callback;
    this.pathHome = pathHome;

    title = (TextView) layout.findViewById(R.id.textFileTitle);
    listView = (ListView) layout.findViewById(R.id.listFile);
    listView.setOnItemClickListener(this);
    layout.findViewById(R.id.buttonDecide).setOnClickListener(this);
    layout.findViewById(R.id.buttonCancel).setOnClickListener(this);
    layout.findViewById(R.id.buttonParent).setOnClickListener(this);
    layout.findViewById(R.id.buttonHome).setOnClickListener(this);

    popup.setBackgroundDrawable(new ColorDrawable());
    popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    popup.setFocusable(true);
    popup.setOutsideTouchable(true);
    popup.setOnDismissListener(this);

    popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

    // refresh runs after the popup is shown, so a missing start path still leaves current set for
    // Up.
    refresh(pathStart, context);
  }

  //----------------------------------------
  @Override
  public void onDismiss()
  {
    // Views and callback are released here; dismiss does nothing once popup is null.
    title = null;
    listView = null;
    callback = null;
    popup = null;
  }

  //----------------------------------------
  public void dismiss()
  {
    if (popup != null) popup.dismiss();
  }

  //----------------------------------------
  protected void refresh(String path, Context context)
  {
    File dir = new File(path);
    // Until a listing shows, the path is kept even when missing, so Up can still climb from it.
    if (listView.getAdapter() == null) current = dir;

    // For a missing or unreadable path, the previous directory, listing and title stay on screen.
    if (!dir.exists()) return;

    // A null result, such as for an unreadable folder, leaves everything as it was.
    File[] files = dir.listFiles(new FileFilterDir());
    if (files == null) return;
    current = dir;

    int offset = 0, count = files.length;
    String strFile[];

    // +1 は親ディレクトリ '..'
    if (current.getParentFile() == null){
      // The root has no parent, so it gets no ".." entry and the array is exactly one slot per
      // subdirectory.
      strFile = new String[count];
    }else{
      strFile = new String[count+1];
      strFile[offset++] = PARENT_DIR;
    }

    // Names follow the order that listFiles returns; for example, a folder holding DCIM and Music
    // lists "..", "DCIM", "Music".
    for (File file : files) strFile[offset++] = file.getName();

    title.setText(current.getPath());

    // A new adapter replaces the old one on each successful refresh.
    listView.setAdapter(new ArrayAdapterX(context, R.layout.popup_dir_chooser_item, strFile, current.toString()));
  }

  //----------------------------------------
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    String filename = (String)listView.getItemAtPosition(position);
    File file;
    // ".." resolves to the parent; any other name resolves to a child of current.
    if (filename.equals(PARENT_DIR)) {
      file = current.getParentFile();
    } else {
      file = new File(current, filename);
    }

    if (file == null)          return;
    // Neither "/" itself nor anything that is not a directory is entered.
    if( file.toString().equals(ROOT_DIR) ) return;
    if( !file.isDirectory() )  return;

    refresh(file.toString(), parent.getContext());
  }


  //----------------------------------------
  @Override
  public void onClick(View v)
  {
    switch (v.getId()) {
      case R.id.buttonDecide:
        decide();
        break;

      case R.id.buttonCancel:
        popup.dismiss();
        break;

      case R.id.buttonParent:
        File parent = current.getParentFile();
        // Unlike the ".." entry, Up does not refuse "/"; a null parent at the root does nothing.
        if (parent != null) refresh(current.getParentFile().toString(), v.getContext());
        break;

      case R.id.buttonHome:
        refresh(pathHome, v.getContext());
        break;
    }
  }

  //----------------------------------------
  private void decide()
  {
    // Decide needs a shown listing; count is 0 only at the root when it has no listed
    // subdirectories.
    if (listView.getAdapter() == null) return;
    int count = listView.getAdapter().getCount();
    if (count == 0) return;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // On Android N and later, a folder directly under "/", such as "/storage", cannot be chosen.
      if (FS.equals(current.getParent())) return;
    }
    // The root itself is never chosen on any version.
    if (FS.equals(current.toString())) return;

    callback.onSelectDirectory(current.toString());

    popup.dismiss();
  }

  //----------------------------------------
  private static class FileFilterDir implements FileFilter
  {
    @Override
    public boolean accept(File f)
    {
      // Only readable, non-hidden directories are listed, so files never appear.
      return (f.isDirectory() && f.canRead() && !f.isHidden());
    }
  }

  //----------------------------------------
  private static class ArrayAdapterX extends ArrayAdapter
  {
    protected String path;
    private LayoutInflater layoutinflater;
    private int resource;

    public ArrayAdapterX(Context context, int resource, Object[] objects, String path)
    {
      super(context, resource, objects);
      this.path = path;
      layoutinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.resource = resource;
    }

    @Override

    public @NonNull View getView(int position, View view, ViewGroup parent)
    {
      String item;
      // A recycled row is reused, and only its text is reset.
      if (view == null) view = layoutinflater.inflate(resource, null);

      item = (String) getItem(position);

      TextView textView = (TextView) view.findViewById(R.id.textView);
      textView.setText(item);
      textView.setSingleLine(true);

      return view;
    }
  }

  //========================================
  public interface Callback
  {
    void onSelectDirectory(String path);
  }
}
