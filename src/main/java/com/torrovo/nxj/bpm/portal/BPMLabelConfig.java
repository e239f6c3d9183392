/*
 * Returns display text from the BPMLabels resource bundle, loading the bundle on first use, and
 * gives an empty string for any key it lacks.
 */
package com.torrovo.nxj.bpm.portal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BPMLabelConfig
{ 
    static ResourceBundle myRB = null;
    
    public static String getLabel( String label)
    {
        if (myRB == null)
            myRB = ResourceBundle.getBundle("BPMLabels");
              
        try {
            return myRB.getString(label); 
        } catch (MissingResourceException mre) {
            return "";
        }
    }
}
