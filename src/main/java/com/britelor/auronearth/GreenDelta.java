/*
 * Tests points against a fixed lat/lon polygon using a bounding-box reject, then ray casting, with
 * points lying on an edge counted as inside. `apply` replaces covered land columns inside it with
 * cover class 10.
 */
package com.britelor.auronearth;

/** Polygon around the green Nile Delta; covered land columns inside it get cover class 10. */
public final class GreenDelta {
    private static final double[][] BOUNDARY={{30,31.24},{30.35,30.20},{31.10,29.80},{31.60,30.00},{31.65,31.25},{31.55,32.35},{30.80,32.35},{30.10,31.80}};
    /**
     * The collinearity test within 1e-10 catches points on an edge, which the crossing parity
     * alone could miscount.
     */
    public static boolean contains(double lat,double lon){ if(lat<30||lat>31.65||lon<29.8||lon>32.35)return false; boolean inside=false; for(int i=0,j=BOUNDARY.length-1;i<BOUNDARY.length;j=i++){ double la=BOUNDARY[j][0],lo=BOUNDARY[j][1],lb=BOUNDARY[i][0],ld=BOUNDARY[i][1]; if(Math.abs((lon-lo)*(lb-la)-(lat-la)*(ld-lo))<1e-10&&lon>=Math.min(lo,ld)-1e-10&&lon<=Math.max(lo,ld)+1e-10&&lat>=Math.min(la,lb)-1e-10&&lat<=Math.max(la,lb)+1e-10)return true; if((lb>lat)!=(la>lat)&&lon<(lo-ld)*(lat-lb)/(la-lb)+ld)inside=!inside; } return inside; }
    /**
     * Water classes 0, 2 and 3 and uncovered columns are returned untouched.
     */
    public static Terrain.Column apply(Terrain.Column base,double lat,double lon){ if(!base.covered()||base.kind()==0||base.kind()==2||base.kind()==3||!contains(lat,lon))return base; return new Terrain.Column(base.ground(),base.water(),5,true,10); }
}
