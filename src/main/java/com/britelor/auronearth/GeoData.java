/*
 * Loads a gzip-compressed, SHA-256-checked grid dataset and answers point queries against it:
 * bilinear elevation, a per-cell coverage class and, for class 3 cells, a lake level. The stream
 * constructor reads a fixed binary layout: magic, grid sizes, the four bounds, the elevation
 * shorts, the mask bytes, then one lake-level short per mask cell. It then compares the digest of
 * the decompressed bytes with the expected hash. Every point query goes through `check`, so
 * coordinates outside the inclusive bounds throw. Rows in both grids count southward from `north`.
 */
package com.britelor.auronearth;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

/** Compact immutable metadata and elevation dataset supporting bilinear height samples. */
public class GeoData {
    public final int width, height, maskWidth, maskHeight;
    public final double south, north, west, east;
    private final short[] elevation; private final byte[] mask; private final short[] lakeLevels;
    /**
     * Builds a whole-globe instance with zero-sized grids.
     */
    protected GeoData() { width=height=maskWidth=maskHeight=0; south=-90; north=90; west=-180; east=180; elevation=new short[0]; mask=new byte[0]; lakeLevels=new short[0]; }
    public record Sample(double elevation,int kind,double lake,int cover){}
    /**
     * The lake field is filled only when the class is 3 and is 0 otherwise, while cover is always
     * 0.
     */
    public Sample sample(double lat,double lon){ return new Sample(elevation(lat,lon),kind(lat,lon),kind(lat,lon)==3?lakeLevel(lat,lon):0,0); }
    public Sample edgeSample(double lat,double lon){ return sample(lat,lon); }
    public double edgeElevation(double lat,double lon){ return edgeSample(lat,lon).elevation(); }
    /**
     * Centre samples of class 0, 2 or 3 are returned as they are; otherwise a 3x3 ring spaced
     * radius/3 apart (radius 0.3 gives offsets of ±0.1) is probed, and the first in-bounds class 2
     * hit wins.
     */
    public Sample footprint(double lat,double lon,double radius){ Sample s=sample(lat,lon); if(s.kind()==0||s.kind()==2||s.kind()==3)return s; for(int dy=-1;dy<=1;dy++)for(int dx=-1;dx<=1;dx++){double la=lat+dy*radius/3.0,lo=lon+dx*radius/3.0;if(!contains(la,lo))continue;Sample q=sample(la,lo);if(q.kind()==2)return q;}return s; }
    /**
     * The base implementation has nothing to load, so it returns an already completed future.
     */
    public CompletableFuture<Void> prepare(double lat,double lon){ return java.util.concurrent.CompletableFuture.completedFuture(null); }
    public boolean tiled(){ return false; }

    public GeoData(Path path,String expectedSha256) throws IOException { this(Files.newInputStream(path),expectedSha256); }
    public GeoData(InputStream stream,String expectedSha256) throws IOException {
        try {
            MessageDigest digest=MessageDigest.getInstance("SHA-256");
            // The digest sits under the decompressor, so the hash covers the uncompressed bytes;
            // the final EOF read makes sure it has seen all of them.
            try (stream; var in=new DataInputStream(new BufferedInputStream(new DigestInputStream(new GZIPInputStream(stream),digest),65536))) {
                int magic=in.readInt(),maxKind;
                // The magic value sets the highest mask class the file may contain, 4 or 5.
                if(magic==0x41455232)maxKind=4; else if(magic==0x41455233)maxKind=5; else throw new IOException("Unsupported data magic");
                width=in.readInt(); height=in.readInt(); south=in.readDouble(); north=in.readDouble(); west=in.readDouble(); east=in.readDouble(); maskWidth=in.readInt(); maskHeight=in.readInt();
                // Caps the elevation grid at 2000x2000 and the mask at 25 million cells, and
                // requires finite, ordered bounds inside ±90/±180.
                if(width<2||height<2||width>2000||height>2000||maskWidth<2||maskHeight<2||(long)maskWidth*maskHeight>25_000_000||!Double.isFinite(south+north+west+east)||south>=north||west>=east||south<-90||north>90||west<-180||east>180)throw new IOException("Invalid or oversized dataset header");
                elevation=new short[width*height]; for(int i=0;i<elevation.length;i++){elevation[i]=in.readShort();if(elevation[i]<-12000||elevation[i]>9000)throw new IOException("Missing or invalid elevation at cell "+i);}
                mask=new byte[maskWidth*maskHeight]; in.readFully(mask); for(byte kind:mask)if(kind<0||kind>maxKind)throw new IOException("Unknown coverage class");
                // Lake levels are range-checked only where the mask is class 3; other cells take
                // any short.
                lakeLevels=new short[mask.length]; for(int i=0;i<lakeLevels.length;i++){lakeLevels[i]=in.readShort();if(mask[i]==3&&(lakeLevels[i]<-12000||lakeLevels[i]>9000))throw new IOException("Missing lake level");}
                if(in.read()!=-1)throw new IOException("Trailing dataset bytes");
            }
            // This runs only after the stream has closed; the hex comparison ignores case and
            // surrounding whitespace in the expected hash.
            if(!HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(expectedSha256.trim()))throw new IOException("Dataset checksum mismatch; restore bundled pack");
        } catch(NoSuchAlgorithmException e){ throw new IOException(e); }
    }
    public boolean contains(double lat,double lon){ return Double.isFinite(lat)&&Double.isFinite(lon)&&lat>=south&&lat<=north&&lon>=west&&lon<=east; }
    public boolean containsKind(int kind,double lat0,double lat1,double lon0,double lon1){
        // Rejects an invalid class, a non-finite or inverted box, or a box that is wholly outside
        // the bounds.
        if(kind<0||kind>5||!Double.isFinite(lat0+lat1+lon0+lon1)||lat0>lat1||lon0>lon1||lat1<south||lat0>north||lon1<west||lon0>east)return false;
        double la=Math.max(south,lat0),lb=Math.min(north,lat1),lo=Math.max(west,lon0),ld=Math.min(east,lon1);
        // Boxes are clipped to the bounds and then mapped to clamped mask columns, e.g. lon 10 to
        // 20 on a 360-wide whole-globe mask scans columns 190 to 200.
        int x0=Math.max(0,Math.min(maskWidth-1,(int)(((lo-west)/(east-west))*maskWidth))),x1=Math.max(0,Math.min(maskWidth-1,(int)(((ld-west)/(east-west))*maskWidth)));
        // The box's northern edge gives the first row because rows grow southward.
        int y0=Math.max(0,Math.min(maskHeight-1,(int)(((north-lb)/(north-south))*maskHeight))),y1=Math.max(0,Math.min(maskHeight-1,(int)(((north-la)/(north-south))*maskHeight)));
        for(int y=y0;y<=y1;y++)for(int x=x0;x<=x1;x++)if(mask[y*maskWidth+x]==kind)return true;
        return false;
    }
    private void check(double lat,double lon){ if(!contains(lat,lon)) throw new IllegalArgumentException("Outside geographic data"); }
    /**
     * The min clamp handles the exact east and south edges, where the ratio is 1 and the index
     * would equal the size.
     */
    public int kind(double lat,double lon){ check(lat,lon); int x=Math.min(maskWidth-1,(int)(((lon-west)/(east-west))*maskWidth)),y=Math.min(maskHeight-1,(int)(((north-lat)/(north-south))*maskHeight)); return mask[y*maskWidth+x]; }
    /**
     * Samples sit at cell centres (hence −0.5), clamped to the grid; x0 and y0 stop at size−2 so
     * that +1 stays in range. At the east edge of a 4-wide grid, x=3.5 clamps to 3, so x0=2 and
     * fx=1, which returns column 3 exactly.
     */
    public double elevation(double lat,double lon){ check(lat,lon); double x=Math.max(0,Math.min(width-1,((lon-west)/(east-west))*width-0.5)),y=Math.max(0,Math.min(height-1,((north-lat)/(north-south))*height-0.5)); int x0=Math.min(width-2,(int)x),y0=Math.min(height-2,(int)y); double fx=x-x0,fy=y-y0; return (1-fy)*((1-fx)*elevation[y0*width+x0]+fx*elevation[y0*width+x0+1])+fy*((1-fx)*elevation[(y0+1)*width+x0]+fx*elevation[(y0+1)*width+x0+1]); }
    public double lakeLevel(double lat,double lon){check(lat,lon);int x=Math.min(maskWidth-1,(int)(((lon-west)/(east-west))*maskWidth)),y=Math.min(maskHeight-1,(int)(((north-lat)/(north-south))*maskHeight));return lakeLevels[y*maskWidth+x];}
    /**
     * Two bytes per elevation cell, plus one mask byte and two lake bytes per mask cell.
     */
    public long memoryBytes(){ return 2L*elevation.length+3L*mask.length; }
}
