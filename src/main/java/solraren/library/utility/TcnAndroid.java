/*
 * Finds views in an Android view tree by the entry name of their resource id, comparing only the
 * text after ":id/" in the full resource name.
 */
package solraren.library.utility;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

public class TcnAndroid {


    /**
     * Returns the full "package:id/name" string, or "no-id" when the view has no id or the id is
     * not a known resource.
     */
    public static String TcnGetViweId(View V){
        String ReturnString="no-id";
        if(V.getId()!=View.NO_ID){
            try{
                ReturnString=V.getResources().getResourceName(V.getId());
            }catch(Resources.NotFoundException e){
                ReturnString="no-id";
            }
        }
        return ReturnString;
    }

    public static View TcnFindChildView(ViewGroup VT, String ViewID){
        String VId="";
        for(int i=0;i<VT.getChildCount();i++){
            VId=TcnGetViweId(VT.getChildAt(i));
            // A full name such as "app:id/button" matches ViewID "button"; "no-id" never matches
            // because it lacks ":id/".
            int pos=VId.indexOf(":id/");
            if(pos>=0){
                if(VId.substring(pos+4).equals(ViewID)){
                    return VT.getChildAt(i);
                }
            }
        }
        return null;
    }
    /**
     * Depth-first search that checks all direct children of a group before descending into the
     * child groups in order, and returns the first match or null.
     */
    public static View TcnFindDeepChildView(ViewGroup VT, String ViewID){
        View RV=null;

        RV=TcnFindChildView(VT,ViewID);
        int i=0;

        while(RV==null && i<VT.getChildCount()){
            if((RV==null) && (VT.getChildAt(i) instanceof ViewGroup)){

                RV=TcnFindDeepChildView((ViewGroup) VT.getChildAt(i),ViewID);
            }
            // i advances only on a miss, so the loop stops at the first hit.
            if(RV==null) i=i+1;
        }
        return RV;
    }

}
