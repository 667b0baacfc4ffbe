/*
 * Holds a PopupWindow that is dropped when the window reports its dismissal, and offers geometry
 * helpers that work in screen pixels. computeOffset picks the largest of the four corner regions
 * around an anchor and returns the top-left at which a popup of the given size sits diagonally
 * against the anchor in that corner. computeCenter measures a popup's content and returns the
 * top-left that centres it over the anchor's screen rectangle, which screenRect supplies.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;

public class PopupBase implements PopupWindow.OnDismissListener{
    /**
     * Null before a window is set and after onDismiss, so null means no window is showing.
     */
    protected PopupWindow popup;
    @Override
    public void onDismiss(){
        popup=null;
    }
    public void dismiss(){
        // This only asks the window to close; the field itself is cleared later in onDismiss when
        // this object is the window's dismiss listener.
        if(popup!=null){
            popup.dismiss();
        }
    }
    protected int displayWidth(View view){
        return view.getContext().getResources().getDisplayMetrics().widthPixels;
    }
    protected int displayHeight(View view){
        return view.getContext().getResources().getDisplayMetrics().heightPixels;
    }
    /* Compute Offset */
    //Places the popup in the largest screen corner area around the anchor.
    protected Point computeOffset(View anchor,int sw,int sh){
        int aw=anchor.getWidth();
        int ah=anchor.getHeight();
        final int xy[]=new int[2];
        anchor.getLocationOnScreen(xy);
        Rect screen=new Rect(0,0,displayWidth(anchor),displayHeight(anchor));
        Rect view=new Rect(xy[0],xy[1],xy[0]+aw,xy[1]+ah);
        final Rect rect[]=new Rect[4];
        int area[]=new int[4];

        // Only the four corner regions count: top-left, top-right, bottom-left and bottom-right of
        // the anchor; the strips directly beside it are ignored.
        rect[0]=new Rect(0,0,view.left,view.top);
        rect[1]=new Rect(view.right,0,screen.right,view.top);
        rect[2]=new Rect(0,view.bottom,view.left,screen.bottom);
        rect[3]=new Rect(view.right,view.bottom,screen.right,screen.bottom);

        // Example: a 100x50 anchor at (800,1500) on a 1080x1920 screen gives areas 1,200,000,
        // 270,000, 296,000 and 66,600, so corner 0 (top-left) wins.
        area[0]=rect[0].width()*rect[0].height();
        area[1]=rect[1].width()*rect[1].height();
        area[2]=rect[2].width()*rect[2].height();
        area[3]=rect[3].width()*rect[3].height();

        int max=0;
        // Ties keep the lower index, since only a strictly larger area replaces max.
        for(int i=1;i<4;i++){
            if(area[i]>area[max]){
                max=i;
            }
        }
        final Point point;
        // Offsets are relative to the anchor's top-left: minus sw or sh moves the popup left or up
        // by its own size, while aw or ah moves it past the anchor.
        switch(max){
        case 0:
            point=new Point(-sw,-sh);break;
        case 1:
            point=new Point(aw,-sh);break;
        case 2:
            point=new Point(-sw,ah);break;
        case 3:
            point=new Point(aw,ah);break;
        default:
            point=new Point(0,0);
        }
        // In the example above, corner 0 gives (800-sw, 1500-sh), so the popup's bottom-right
        // touches the anchor's top-left.
        point.x+=view.left;//screen coordinate
        point.y+=view.top;
        return point;
    }
    //Compute ShowAtLocation Position Center.
    protected Point computeCenter(PopupWindow popup,View anchor){
        View view=popup.getContentView();
        Rect screen=screenRect(anchor);
        // The content is measured here because it may not have been laid out yet, and
        // getMeasuredWidth is only valid after a measure pass.
        view.measure(popup.getWidth(), popup.getHeight());

        int vw=view.getMeasuredWidth();
        int vh=view.getMeasuredHeight();
        int sw=screen.width();
        int sh=screen.height();
        // Centres over the anchor, e.g. an anchor at left 100 and 400 wide with content 200 wide
        // gives 100-(200-400)/2 = 200.
        int offsetX=screen.left-(vw-sw)/2;
        int offsetY=screen.top-(vh-sh)/2;//screen coordinate
        return new Point(offsetX,offsetY);
    }
    //screen coordinate
    public Rect screenRect(View v){
        final int w=v.getWidth();
        final int h=v.getHeight();
        final int xy[]=new int[2];
        v.getLocationOnScreen(xy);
        return new Rect(xy[0],xy[1],xy[0]+w,xy[1]+h);
    }
}
