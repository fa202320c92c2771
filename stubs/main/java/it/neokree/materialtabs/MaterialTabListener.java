package it.neokree.materialtabs;

/**
 * STAND-IN for the MaterialTabs library (not served by any registry): the tab callbacks.
 */
public interface MaterialTabListener {

    void onTabSelected(MaterialTab tab);

    void onTabReselected(MaterialTab tab);

    void onTabUnselected(MaterialTab tab);
}
