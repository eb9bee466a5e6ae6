/*
 * Loads one properties file into a shared static instance and answers key lookups from it; init
 * must run before getConfig, since instance stays null until then.
 */
package com.gm.jolt.sampler;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigUtil {
    public static ConfigUtil instance = null;
    Properties ptemp = null;

    public static void init(String path){
        ConfigUtil configUtil = new ConfigUtil();

        Properties ptemp = new Properties();
        try (FileInputStream in = new FileInputStream(path)){
            ptemp.load(in);
            configUtil.ptemp=ptemp;
        }catch (IOException e){
            e.printStackTrace();
        }
        // Published even when loading threw, in which case ptemp stays null.
        instance=configUtil;
    }
    public static String getConfig(String key){
        return instance.ptemp.getProperty(key);
    }
}
