/*
 * Shows or hides menu items, radio buttons and layout children according to tags built into their
 * resource entry names. tcnGetTagSelector extracts a tag value from an entry name. Each
 * tcnShowSelected method hides every child it visits, then shows it if a semicolon-separated
 * selector matches its group tag or id tag, unless that tag is in the group or id exclusion list.
 * The current methods expect "<tag>=true" selectors matched by prefix; the Old methods compare the
 * whole selector with the tag value.
 */
package solraren.library.android.selectors;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;

public class TcnSelectors {
    // Resource entry names carry selector tags, e.g. "TagSelGR<group>" and "TagSelID<id>";
    // a tag value ends at the next "TagSel" or at the end of the name.

    public static String tcnGetTagSelector(Activity activity, View view, String tagPrefix) {
        // Returns "" for a null view, one without an id, or a name lacking the prefix. Example:
        // entry "btn_TagSelGRadmTagSelID7" with prefix "TagSelGR" gives tail "admTagSelID7", cut
        // at the next "TagSel" to "adm"; with "TagSelID" the tail "7" is returned whole. An id
        // missing from the resources makes getResourceEntryName throw Resources.NotFoundException.
        if (view == null || view.getId() == View.NO_ID) {return "";}
        String entryName = activity.getResources().getResourceEntryName(view.getId());
        int intS = entryName.indexOf(tagPrefix);
        if (intS < 0) {return "";}
        String tail = entryName.substring(intS + tagPrefix.length());
        int intE = tail.indexOf("TagSel");
        if(intE >= 0){return tail.substring(0, intE);}else{return tail;}
    }

    public static String tcnGetTagSelector(Activity activity, MenuItem menuItem, String tagPrefix) {
        // Same extraction for menu items, where Menu.NONE marks an item without an id.
        if (menuItem == null || menuItem.getItemId() == Menu.NONE) {return "";}
        String entryName = activity.getResources().getResourceEntryName(menuItem.getItemId());
        int intS = entryName.indexOf(tagPrefix);
        if (intS < 0) {return "";}
        String tail = entryName.substring(intS + tagPrefix.length());
        int intE = tail.indexOf("TagSel");
        if(intE >= 0){return tail.substring(0, intE);}else{return tail;}
    }

    /**
     * Only items inside submenus are changed; top-level items keep their visibility.
     */
    public static void tcnShowSelectedMenu(Activity activity, Menu menu, String Selectors, String iExclusioneGruppi, String iExclusioneId){
        if (menu == null) {return;}
        // split drops trailing empty entries but keeps "" for empty input or a doubled separator;
        // empty selectors are skipped below.
        String[] Sel = Selectors.split(";");
        String[] ExclGr = iExclusioneGruppi.split(";");
        String[] ExclId = iExclusioneId.split(";");

        for (int i = 0; i < menu.size(); i++) {
            MenuItem ParentMenuItem = menu.getItem(i);
            if (ParentMenuItem.hasSubMenu()) {
                Menu MenuSecond = ParentMenuItem.getSubMenu();
                for (int j = 0; j < MenuSecond.size(); j++) {
                    MenuItem childMenuItem = MenuSecond.getItem(j);
                    // Each item starts hidden and ends visible only if a selector matches before
                    // an exclusion ends the loop.
                    childMenuItem.setVisible(false);
                    for (String s : Sel) {
                        if (!s.equals("")) {
                            String GrItem = tcnGetTagSelector(activity, childMenuItem, "TagSelGR");
                            // The non-empty check matters: "".split(";") yields [""], which would
                            // otherwise exclude every item with an empty group tag. An excluded
                            // group breaks at the first selector, so the item stays hidden.
                            if ((!iExclusioneGruppi.equals("")) && (Arrays.asList(ExclGr).indexOf(GrItem) >= 0)) {break; }
                            // Prefix match on "<group>=true": selector "adm=true" shows an item
                            // with group tag "adm", while "adm=false" does not; an untagged item
                            // tests "=true".
                            if (s.startsWith(tcnGetTagSelector(activity, childMenuItem, "TagSelGR") + "=" + "true")) {childMenuItem.setVisible(true);break;}
                            String IdItem = tcnGetTagSelector(activity, childMenuItem, "TagSelID");
                            // Within one selector a group match wins before the id exclusion is
                            // checked, but an excluded id ends the loop at the first selector that
                            // misses the group, so later selectors are never tried.
                            if ((!iExclusioneId.equals("")) && (Arrays.asList(ExclId).indexOf(IdItem) >= 0)) {break; }
                            if (s.startsWith(tcnGetTagSelector(activity, childMenuItem, "TagSelID") + "=" + "true")) {childMenuItem.setVisible(true);break;}
                        }
                    }
                }
            }
        }
    }



    public static void tcnShowSelectedRadioGroup(Activity activity, RadioGroup radioGroup, String Selectors, String iExclusioneGruppi, String iExclusioneId){
        if (radioGroup == null) {return;}
        String[] Sel = Selectors.split(";");
        String[] ExclGr = iExclusioneGruppi.split(";");
        String[] ExclId = iExclusioneId.split(";");
        for(int i = 0; i < radioGroup.getChildCount(); i++)
        {
            // Each child must be a RadioButton, or the cast throws ClassCastException.
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            radioButton.setVisibility(View.GONE);
            for (String s : Sel) {
                if (!s.equals("")) {
                    String GrItem = tcnGetTagSelector(activity, radioButton, "TagSelGR");
                    if ((!iExclusioneGruppi.equals("")) && (Arrays.asList(ExclGr).indexOf(GrItem) >= 0)) {break; }
                    if (s.startsWith(tcnGetTagSelector(activity, radioButton, "TagSelGR") + "=" + "true")) {radioButton.setVisibility(View.VISIBLE);break;}
                    String IdItem = tcnGetTagSelector(activity, radioButton, "TagSelID");
                    if ((!iExclusioneId.equals("")) && (Arrays.asList(ExclId).indexOf(IdItem) >= 0)) {break; }
                    if (s.startsWith(tcnGetTagSelector(activity, radioButton, "TagSelID") + "=" + "true")) {radioButton.setVisibility(View.VISIBLE);break;}
                }
            }
        }
        // Clears the selection so no hidden button stays checked.
        radioGroup.clearCheck();
    }



    public static void tcnShowSelectedLinearLayout(Activity activity, LinearLayout linearLayout, String Selectors, String iExclusioneGruppi, String iExclusioneId){
        if (linearLayout == null) {return;}
        String[] Sel = Selectors.split(";");
        String[] ExclGr = iExclusioneGruppi.split(";");
        String[] ExclId = iExclusioneId.split(";");
        for(int i = 0; i < linearLayout.getChildCount(); i++)
        {
            View view = linearLayout.getChildAt(i);
            // Same rules as the radio version for any child view; a layout has no check state to
            // clear.
            view.setVisibility(View.GONE);
            for (String s : Sel) {
                if (!s.equals("")) {
                    String GrItem = tcnGetTagSelector(activity, view, "TagSelGR");
                    if ((!iExclusioneGruppi.equals("")) && (Arrays.asList(ExclGr).indexOf(GrItem) >= 0)) {break; }
                    if (s.startsWith(tcnGetTagSelector(activity, view, "TagSelGR") + "=" + "true")) {view.setVisibility(View.VISIBLE);break;}
                    String IdItem = tcnGetTagSelector(activity, view, "TagSelID");
                    if ((!iExclusioneId.equals("")) && (Arrays.asList(ExclId).indexOf(IdItem) >= 0)) {break; }
                    if (s.startsWith(tcnGetTagSelector(activity, view, "TagSelID") + "=" + "true")) {view.setVisibility(View.VISIBLE);break;}
                }
            }
        }
    }


    // Old

    public static void tcnShowSelectedMenuOld(Activity activity, Menu menu, String Selectors, String iExclusioneGruppi, String iExclusioneId){
        // Old variant: a selector shows an item only when it equals the whole group or id tag,
        // e.g. "adm" rather than "adm=true"; exclusion and order rules match tcnShowSelectedMenu.
        if (menu == null) {return;}
        String[] Sel = Selectors.split(";");
        String[] ExclGr = iExclusioneGruppi.split(";");
        String[] ExclId = iExclusioneId.split(";");

        for (int i = 0; i < menu.size(); i++) {
            MenuItem ParentMenuItem = menu.getItem(i);
            if (ParentMenuItem.hasSubMenu()) {
                Menu MenuSecond = ParentMenuItem.getSubMenu();
                for (int j = 0; j < MenuSecond.size(); j++) {
                    MenuItem childMenuItem = MenuSecond.getItem(j);
                    childMenuItem.setVisible(false);
                    for (String s : Sel) {
                        if (!s.equals("")) {
                            String GrItem = tcnGetTagSelector(activity, childMenuItem, "TagSelGR");
                            if ((!iExclusioneGruppi.equals("")) && (Arrays.asList(ExclGr).indexOf(GrItem) >= 0)) {break; }
                            // An untagged item's group is "", but empty selectors are skipped, so
                            // such an item can only become visible through its id tag.
                            if (tcnGetTagSelector(activity, childMenuItem, "TagSelGR").equals(s)) {childMenuItem.setVisible(true);break;}
                            String IdItem = tcnGetTagSelector(activity, childMenuItem, "TagSelID");
                            if ((!iExclusioneId.equals("")) && (Arrays.asList(ExclId).indexOf(IdItem) >= 0)) {break; }
                            if (tcnGetTagSelector(activity, childMenuItem, "TagSelID").equals(s)) {childMenuItem.setVisible(true);break;}
                        }
                    }
                }
            }
        }
    }

    public static void tcnShowSelectedRadioGroupOld(Activity activity, RadioGroup radioGroup, String Selectors, String iExclusioneGruppi, String iExclusioneId){
        if (radioGroup == null) {return;}
        String[] Sel = Selectors.split(";");
        String[] ExclGr = iExclusioneGruppi.split(";");
        String[] ExclId = iExclusioneId.split(";");
        for(int i = 0; i < radioGroup.getChildCount(); i++)
        {
            // Same exact-match rules for radio buttons; every child must be a RadioButton.
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            radioButton.setVisibility(View.GONE);
            for (String s : Sel) {
                if (!s.equals("")) {
                    String GrItem = tcnGetTagSelector(activity, radioButton, "TagSelGR");
                    if ((!iExclusioneGruppi.equals("")) && (Arrays.asList(ExclGr).indexOf(GrItem) >= 0)) {break; }
                    if (tcnGetTagSelector(activity, radioButton, "TagSelGR").equals(s)) {radioButton.setVisibility(View.VISIBLE);break;}
                    String IdItem = tcnGetTagSelector(activity, radioButton, "TagSelID");
                    if ((!iExclusioneId.equals("")) && (Arrays.asList(ExclId).indexOf(IdItem) >= 0)) {break; }
                    if (tcnGetTagSelector(activity, radioButton, "TagSelID").equals(s)) {radioButton.setVisibility(View.VISIBLE);break;}
                }
            }
        }
        // Clears the check so no hidden button stays selected.
        radioGroup.clearCheck();
    }

    public static void tcnShowSelectedLinearLayoutOld(Activity activity, LinearLayout linearLayout, String Selectors, String iExclusioneGruppi, String iExclusioneId){
        if (linearLayout == null) {return;}
        String[] Sel = Selectors.split(";");
        String[] ExclGr = iExclusioneGruppi.split(";");
        String[] ExclId = iExclusioneId.split(";");
        for(int i = 0; i < linearLayout.getChildCount(); i++)
        {
            View view = linearLayout.getChildAt(i);
            // Same exact comparison for plain child views, with no check state to clear.
            view.setVisibility(View.GONE);
            for (String s : Sel) {
                if (!s.equals("")) {
                    String GrItem = tcnGetTagSelector(activity, view, "TagSelGR");
                    if ((!iExclusioneGruppi.equals("")) && (Arrays.asList(ExclGr).indexOf(GrItem) >= 0)) {break; }
                    if (tcnGetTagSelector(activity, view, "TagSelGR").equals(s)) {view.setVisibility(View.VISIBLE);break;}
                    String IdItem = tcnGetTagSelector(activity, view, "TagSelID");
                    if ((!iExclusioneId.equals("")) && (Arrays.asList(ExclId).indexOf(IdItem) >= 0)) {break; }
                    if (tcnGetTagSelector(activity, view, "TagSelID").equals(s)) {view.setVisibility(View.VISIBLE);break;}
                }
            }
        }

    }

}
