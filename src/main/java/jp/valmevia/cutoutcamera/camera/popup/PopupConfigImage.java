/*
 * Provides the shared size-choice popup. init takes a list whose first entry is the current size
 * and groups the rest by reduced aspect ratio into parallel lists of ratio labels and size groups.
 * It binds these to two RecyclerViews and creates the window only when the list is non-null. show
 * then displays the window centred on the anchor's root view and calls initOrientation. A size
 * picked in the list is marked current in the adapter and forwarded to callback, which is cleared
 * on dismiss.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valmevia.cutoutcamera.R;
import jp.valmevia.cutoutcamera.camera.adapter.AdapterAspectRatio;
import jp.valmevia.cutoutcamera.camera.adapter.AdapterImageSizeList;
import jp.valmevia.cutoutcamera.camera.callback.InterfaceImageConfig;
import jp.valmevia.cutoutcamera.camera.type.Size;

public class PopupConfigImage extends PopupOrientation implements InterfaceImageConfig
{
    /**
     * Sorted ratio labels such as "3:2" or "other"; entry i labels the group imageSize.get(i).
     */
    private List<String> aspectRatio;
    /**
     * Sizes grouped per ratio, keeping their input order within each group.
     */
    private List<List<Size>> imageSize;
    /**
     * Set by subclass constructors before init and show, and set to null on dismiss.
     */
    protected InterfaceImageConfig callback;

    protected void init(View view,List<Size> pictureSize){
        if(pictureSize!=null){
            Context context=view.getContext();
            /* first entry is the current size, the rest are the choices */
            List<Size> tempList=new ArrayList<>(pictureSize);
            // The list must hold at least the current size; removing from a copy leaves the
            // caller's list unchanged.
            Size currentSize=tempList.remove(0);
            // sort must run before the adapters are built, because it fills aspectRatio and
            // imageSize.
            sort(tempList);
            /* Aspect Ratio */
            AdapterAspectRatio adapter=new AdapterAspectRatio(aspectRatio);
            RecyclerView listRatio=(RecyclerView)view.findViewById(R.id.listRatio);
            listRatio.setAdapter(adapter);
            listRatio.setLayoutManager(new LinearLayoutManager(context));
            /* Picture Size List */
            AdapterImageSizeList adapterSize=new AdapterImageSizeList(currentSize,imageSize,this);
            RecyclerView listSize=(RecyclerView)view.findViewById(R.id.listSizeList);
            listSize.setAdapter(adapterSize);
            listSize.setLayoutManager(new LinearLayoutManager(context));
            popup=new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    protected void show(View anchor){
        PopupWindow popup=this.popup;
        View view=popup.getContentView();
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(this);
        popup.setFocusable(true);
        // Shown centred on the anchor's root view rather than next to the anchor itself.
        popup.showAtLocation(anchor.getRootView(),Gravity.CENTER,0,0);
        initOrientation(view);
    }
    /* sort aspect ratio */
    private void sort(List<Size> bySize){
        Map<String,List<Size>> sizeMap=new HashMap<>();
        for(Size size:bySize){
            Size ratio=ratio(size);
            // e.g. 1200x800 reduces to 3:2, giving the key "3:2".
            String key=ratio.width+":"+ratio.height;
            if(key.equals("0:0")){
                key="other";
            }
            if(!sizeMap.containsKey(key)){
                List<Size> listSize=new ArrayList<>();
                listSize.add(size);
                sizeMap.put(key,listSize);

            }else{
                List<Size> listSize=sizeMap.get(key);
                listSize.add(size);
            }
        }
        List<String> listRatio=new ArrayList<>(sizeMap.keySet());
        // Plain string order, so "3:2" sorts before "4:3", and "other" comes last because
        // lowercase letters follow digits.
        Collections.sort(listRatio);
        aspectRatio=new ArrayList<>(listRatio);
        imageSize=new ArrayList<>();
        for(String ratio:listRatio){
            imageSize.add(sizeMap.get(ratio));
        }
    }
    /**
     * Tries multipliers i from 1 to 15 and returns ii:i for the first i where i*width/height is a
     * whole number. For example, 800x400 gives 2.0 at i=1, so 2:1, and 1200x800 gives 1.5, then
     * 3.0 at i=2, so 3:2.
     */
    private Size ratio(Size size){
        float f=(float)size.width/(float)size.height;

        for(int i=1;i<16;i++){
            float ff=(float)i*f;
            int ii=(int)ff;
            // Exact float comparison; a ratio needing a denominator of 16 or more falls through to
            // 0:0.
            if(ff==ii){
                return new Size(ii,i);
            }
        }
        return new Size(0,0);
    }

    @Override
    public void onDismiss(){
        // After the parent's dismiss handling, the callback is dropped so later list events are
        // not forwarded.
        super.onDismiss();
        callback=null;
    }
    /* Picture Size Select */
    @Override
    public void onImageSizeSelect(Size size){
        // The list is updated only while popup is non-null, but the callback is still told
        // whenever it is set.
        if(popup!=null){
            View view=popup.getContentView();
            if(view!=null){
                RecyclerView listSize=(RecyclerView)view.findViewById(R.id.listSizeList);
                AdapterImageSizeList adapter=(AdapterImageSizeList)listSize.getAdapter();
                adapter.currentSize(listSize,size);
            }
        }
        if(callback!=null) {
            callback.onImageSizeSelect(size);
        }
    }
    @Override
    public void onImageQualitySelect(int value){/* dummy */}
}
