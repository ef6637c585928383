package com.obravio.vridge.activities;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

public class DrawerHelper {

    /**
     * A drawer on the host's activity, with its toolbar and footer and one item, identifier 2,
     * named by title.
     */
    public static Drawer createDrawer(ActivityHost host, String title) {
        return new DrawerBuilder()
                .withActivity(host.getHostActivity())
                .withToolbar(host.setupToolbar())
                .withStickyFooter(host.createDrawerFooter())
                .addDrawerItems(new PrimaryDrawerItem().withIdentifier(2).withName(title))
                .build();
    }
}
