/*
 * Stores a configuration file path and a profile name, and parse() reads that file through
 * MALConfiguration to look up the named MALProfile. getAnalyticsProfile() returns null until
 * parse() has run and returned true.
 */
package com.sec.android.mal;

import com.sec.malcoreobjects.MALConfiguration;
import com.sec.malcoreobjects.MALProfile;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DataAnalyticsConfiguration {
    private String mConfigurationFile = "";
    private String mProfileName = "";
    /**
     * Set only by parse(); it stays null if the lookup finds no profile of that name.
     */
    private MALProfile mProfile = null;

    public DataAnalyticsConfiguration(String configurationFile, String profileName) {
        this.mConfigurationFile = configurationFile;
        this.mProfileName = profileName;
    }

    public String getConfigurationFile() {
        return this.mConfigurationFile;
    }

    public String getProfileName() {
        return this.mProfileName;
    }

    public MALProfile getAnalyticsProfile() {
        return this.mProfile;
    }

    /**
     * Returns true only when the file opens, MALConfiguration.init gives a configuration, and that
     * configuration holds a profile with the stored name. A missing file prints its stack trace
     * and returns false.
     */
    public boolean parse() {
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(this.mConfigurationFile);
            MALConfiguration config = MALConfiguration.init(fileReader);
            if (config != null) {
                this.mProfile = config.getProfile(this.mProfileName);
                if (this.mProfile != null) {
                    return true;
                }
            }
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The finally block closes the reader on every exit path, including the early returns;
            // a failed close is only printed.
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
