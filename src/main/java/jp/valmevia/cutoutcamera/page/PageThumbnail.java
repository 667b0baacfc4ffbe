/*
 * Fragment for the thumbnail page: a horizontal RecyclerView of pictures backed by
 * AdapterThumbnail, a spinner for picking the gallery, and refresh and help buttons. onCreateView
 * loads the saved gallery name, wires the views in init and registers with Contents so that
 * gallery changes trigger a refresh. Every refresh goes through flash, which posts to the view and
 * looks the adapter up again from the RecyclerView, so no field holds the adapter. Choosing a
 * gallery saves its name through Setting before refreshing.
 */
package jp.valmevia.cutoutcamera.page;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.Contents;
import jp.valmevia.cutoutcamera.camera.adapter.AdapterThumbnail;
import jp.valmevia.cutoutcamera.camera.utility.Setting;

public class PageThumbnail extends Fragment implements Contents.ContentsCallback, View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Name of the selected gallery; loaded from Setting on view creation and written back by
     * directory.
     */
    private String galleryName;
    /**
     * Passed to the thumbnail adapter and copied into the spinner entries in init; this class
     * never adds to it.
     */
    private List<String> galleryList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = getContext();
        View view = inflater.inflate(R.layout.page_thumbnail, container, false);

        galleryName = Setting.loadGalleryName(context);
        init(context, view);
        // Registers this fragment with Contents so that onContentsGalleryChange triggers flash.
        Contents.setCallback(this);
        return view;
    }

    private void init(Context context, View view) {
        // On tablets the staggered grid uses two rows instead of one; with HORIZONTAL orientation
        // the span count sets the number of rows.
        boolean tablet = getResources().getBoolean(R.bool.tablet);
        AdapterThumbnail adapter = new AdapterThumbnail(context, galleryList);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.listPicture);
        list.setAdapter(adapter);
        if (!tablet) {
            StaggeredGridLayoutManager column = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
            list.setLayoutManager(column);
        } else {
            StaggeredGridLayoutManager column = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
            list.setLayoutManager(column);
        }

        ArrayAdapter<String> gallery = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        gallery.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinnerGalleryList);
        spinner.setAdapter(gallery);

        // Entries are copied into the spinner adapter, and the saved name is then selected by its
        // index in galleryList.
        for (String name : galleryList) {
            gallery.add(name);
        }
        spinner.setSelection(galleryList.indexOf(galleryName));
        spinner.setOnItemSelectedListener(this);

        View buttonRefresh = view.findViewById(R.id.buttonRefresh);
        buttonRefresh.setOnClickListener(this);

        View buttonHelp = view.findViewById(R.id.buttonHelp);
        buttonHelp.setOnClickListener(this);

        // Tapping the help overlay itself hides it again (see onClick).
        view.findViewById(R.id.layoutHelp2).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // The adapter is released before super.onDestroyView, while getView still returns the view
        // that holds the RecyclerView.
        View view = getView();
        if (view != null) {
            AdapterThumbnail adapter = getAdapter();
            if (adapter != null) {
                adapter.release();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getAdapter is null when no view exists, so resume is skipped in that case.
        AdapterThumbnail adapter = getAdapter();
        if (adapter != null) {
            Context context = getContext();
            adapter.resume(context);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRefresh:
                flash();
                break;

            case R.id.buttonHelp: {
                help(true);
                break;
            }

            case R.id.layoutHelp2: {
                help(false);
                break;
            }
        }
    }

    /**
     * Takes the name from the spinner and lets directory check it, save it and refresh.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spinner = (Spinner) parent;
        galleryName = (String) spinner.getSelectedItem();
        directory();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Finds the adapter through the current view on each call and returns null once the view is
     * gone.
     */
    @Nullable
    public AdapterThumbnail getAdapter() {
        View view = getView();
        if (view == null) {
            return null;
        }
        RecyclerView list = (RecyclerView) view.findViewById(R.id.listPicture);
        AdapterThumbnail adapter = (AdapterThumbnail) list.getAdapter();
        return adapter;
    }

    public void flash() {
        View view = getView();
        if (view != null) {
            // Posting defers the refresh to the view's message queue; the adapter is fetched
            // inside the runnable because the view may be destroyed before it runs.
            view.post(new Runnable() {
                @Override
                public void run() {
                    AdapterThumbnail adapter = getAdapter();
                    if (adapter != null) {
                        Context context = getContext();
                        adapter.flash(context);
                    }
                }
            });
        }
    }

    private void directory() {
        View view = getView();
        if (view != null) {
            // A name missing from galleryList falls back to index 0, the first gallery, which then
            // becomes the stored selection.
            int index = galleryList.indexOf(galleryName);
            if (index == -1) {
                Log.e("Gallery", "index == -1");
                index = 0;
            }
            galleryName = galleryList.get(index);
            Setting.saveGalleryName(getContext(), galleryName);
            flash();
        }
    }

    @Override
    public void onContentsGalleryChange() {
        flash();
    }

    /**
     * true shows the layoutHelp2 overlay and false removes it from layout with GONE; nothing
     * happens without a view.
     */
    private void help(boolean enable) {
        View view = getView();
        if (view != null) {
            if (enable) {
                view.findViewById(R.id.layoutHelp2).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.layoutHelp2).setVisibility(View.GONE);
            }
        }
    }

}
