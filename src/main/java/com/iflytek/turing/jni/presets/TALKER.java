/*
 * Configures JavaCPP's generation of Java bindings for the native talker library: the annotation
 * gives the header and linking settings, and map adjusts how the header's declarations are parsed.
 */
package com.iflytek.turing.jni.presets;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(
        value = @Platform(
                link = "talker",
                linkpath  = "/iflytek/data/devuser/engine/talker_3.2.0/bin",
        	   include = { "talker.h" },
               includepath = "/data/devuser/workspace/turing-code/turing-jni/talker/include"
        )
)
public class TALKER implements InfoMapper {
    public void map(InfoMap infoMap) {
        // Empty cppTypes and annotations make the parser drop the TALKER_DLL macro, so
        // declarations marked with it parse as ordinary functions.
        infoMap.put(new Info("TALKER_DLL").cppTypes().annotations());
    }
}
