/*
 * Holds validated land and ocean metres-per-block scales, read from configuration or recovered
 * from a world's saved signature, and maps metres to block heights. Only the non-default style
 * writes a signature fragment, so a world without one loads as CURRENT whatever the configuration
 * now says.
 */
package com.britelor.auronearth;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

/** Vertical scaling of measured elevation into block heights. */
public record HeightStyle(String style,double landScale,double oceanScale){
    public static final HeightStyle CURRENT=new HeightStyle("current",25,50);
    public HeightStyle(String style,double landScale,double oceanScale){
        if(!Set.of("current","earthmofte").contains(style))throw new IllegalArgumentException("terrain.heights.style must be current or earthmofte");
        if(!Double.isFinite(landScale)||landScale<10||landScale>500||!Double.isFinite(oceanScale)||oceanScale<10||oceanScale>500)throw new IllegalArgumentException("Height scales must be finite numbers from 10 to 500 metres per block");
        this.style=style;this.landScale=landScale;this.oceanScale=oceanScale;
    }
    /**
     * A missing key gives the fallback, and a present non-number throws.
     */
    private static double number(FileConfiguration config,String path,double fallback){Object value=config.get(path);if(value!=null&&!(value instanceof Number))throw new IllegalArgumentException(path+" must be a number");return value==null?fallback:((Number)value).doubleValue();}
    public static HeightStyle configured(FileConfiguration config){return new HeightStyle(config.getString("terrain.heights.style","current"),number(config,"terrain.heights.vertical-metres-per-block",25),number(config,"terrain.heights.ocean-metres-per-block",50));}
    public static HeightStyle forWorld(FileConfiguration config,String signature){
        // A null signature means no saved profile, so the live configuration is used.
        if(signature==null)return configured(config); if(!signature.contains("|height-style-v1|"))return CURRENT;
        Matcher match=Pattern.compile("\\|height-style-v1\\|(earthmofte)\\|([^|]+)\\|([^|]+)\\|").matcher(signature);
        // Only the earthmofte style can be parsed back from a signature.
        if(!match.find())throw new IllegalArgumentException("Invalid saved height profile");
        return new HeightStyle(match.group(1),Double.parseDouble(match.group(2)),Double.parseDouble(match.group(3)));
    }
    public String signature(){return style.equals("current")?"":"|height-style-v1|"+style+"|"+landScale+"|"+oceanScale+"|";}
    public int height(double meters,int base){
        // Above the shoulder, land heights approach the 300-block cap asymptotically.
        if(meters<0)return (int)Math.round(Math.max(-60,base+meters/oceanScale));
        // With base 64, room is 236 and the shoulder is min(180, 188.8) = 180.
        double v=meters/landScale,room=300-base,shoulder=Math.min(180,room*.80);
        // For 5000 m at 25 m/block, v=200 gives 180+56·(1−e^(−20/56)) ≈ 196.8, so the height
        // rounds to 261.
        if(v>shoulder)v=shoulder+(room-shoulder)*-Math.expm1(-(v-shoulder)/(room-shoulder));
        return (int)Math.round(Math.min(300,base+v));
    }
}
