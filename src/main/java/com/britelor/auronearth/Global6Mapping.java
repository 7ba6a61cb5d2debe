/*
 * Turns per-column coverage, climate, latitude/longitude and noise into Minecraft biome names,
 * cave biomes and surface materials. `select` refines a base biome through an ordered chain of
 * early returns, so an earlier rule shadows later ones. Warm columns inside one of the listed
 * badlands ellipses can become a badlands variant before any peak, snow, taiga or forest rule is
 * tried. `water` picks ocean and river names for water classes, and `surface` gives a top block
 * for the special biomes.
 */
package com.britelor.auronearth;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;

final class Global6Mapping {
    record Context(String base,int cover,int climate,double elevation,double lat,double lon,boolean mountain,int ground,int sea){}
    record Candidate(String name,double lat,double lon,double dy,double dx){}
    /**
     * Each site is an ellipse centred at (lat, lon) with half-extents dy and dx in degrees; list
     * order decides ties.
     */
    static final List<Candidate> BADLANDS=List.of(new Candidate("Badlands-NP",43.75,-102.5,.35,.65),new Candidate("Bryce",37.62,-112.17,.18,.25),new Candidate("Canyonlands",38.2,-109.8,.45,.6),new Candidate("Painted-Desert",35.9,-109.9,.35,.65),new Candidate("Bardenas",42.2,-1.5,.16,.23),new Candidate("Mapimi",26.8,-103.7,.3,.45),new Candidate("Zhangye",38.93,100.1,.2,.3),new Candidate("Yuanmou",25.85,101.75,.15,.2));

    /**
     * A point qualifies when both normalised offsets are within 1.1 and the squared radius is
     * below 1+0.12·detail. At Bryce's northern tip (y=1, x=0) this holds only for detail above 0.
     */
    static String candidate(double lat,double lon,double detail){for(var c:BADLANDS){double y=(lat-c.lat)/c.dy,x=(lon-c.lon)/c.dx;if(Math.abs(y)<=1.1&&Math.abs(x)<=1.1&&x*x+y*y<1+.12*detail)return c.name;}return null;}
    static boolean badlands(String name){return name.equals("BADLANDS")||name.equals("ERODED_BADLANDS")||name.equals("WOODED_BADLANDS");}
    static boolean broadleaf(int value){return value>=50&&value<=69;}
    static boolean conifer(int value){return value>=70&&value<=82;}

    /** Refines the base biome from cover, climate and local noise; unmatched cases keep the base biome. */
    static String select(Context ctx,double micro,double detail){
        String b=ctx.base;
        int c=ctx.cover, climate=ctx.climate;
        double a=Math.abs(ctx.lat);
        // Climate 4 to 9 counts as warm; climate 27 and up, or |lat| 66 and up, counts as very
        // cold.
        boolean warm=climate>=4&&climate<=9, veryCold=climate>=27||a>=66;
        String site=warm?candidate(ctx.lat,ctx.lon,detail):null;
        // Ocean and river biomes always pass through unchanged, ahead of every land rule.
        if(b.contains("OCEAN")||b.equals("RIVER")||b.equals("FROZEN_RIVER"))return b;
        if(b.equals("BEACH"))return veryCold?"SNOWY_BEACH":c==201?"STONY_SHORE":"BEACH";
        // Cultivated, wetland, swamp and cover-190 columns keep their base biome.
        if(GlobalBiomes.cultivated(c)||c==190||GlobalBiomes.wetland(c)||b.equals("SWAMP")||b.equals("MANGROVE_SWAMP"))return b;
        boolean trees=c==100||c==110||(c>=120&&c<=122)||c==151||broadleaf(c);
        boolean barren=(c>=150&&c<=153)||(c>=200&&c<=202);
        // Cover 220 and climate 30 block the badlands override; treed covers win first as
        // WOODED_BADLANDS.
        if(c!=220&&climate!=30&&site!=null){
            if(trees)return "WOODED_BADLANDS";
            boolean western=ctx.mountain||site.equals("Badlands-NP")||site.equals("Bryce")||site.equals("Yuanmou");
            // Only barren covers reach here. ERODED needs a mountainous or western-listed site,
            // 600 m and up, ground more than 8 blocks above sea level and detail above 0.05.
            if(barren)return western&&ctx.elevation>=600&&ctx.ground>ctx.sea+8&&detail>.05?"ERODED_BADLANDS":"BADLANDS";
        }
        if(b.equals("FROZEN_PEAKS")||b.equals("JAGGED_PEAKS")||b.equals("SNOWY_SLOPES"))return b;
        if(b.equals("SNOWY_PLAINS"))return !ctx.mountain&&micro>.55?"ICE_SPIKES":b;
        if(b.equals("SNOWY_TAIGA"))return b;
        if(b.equals("JUNGLE")||b.equals("SPARSE_JUNGLE"))return FullBiomes500.tropicalAsia(ctx.lat,ctx.lon)&&ctx.lat>=-10&&ctx.lon<=130&&micro>.2?"BAMBOO_JUNGLE":b;
        if(b.equals("TAIGA")){
            // GROVE applies to mountain taiga that is no more than 650 m below the local snowline.
            if(ctx.mountain&&ctx.elevation>=AlpineTerrain.snowline(ctx.lat)-650)return "GROVE";
            return micro<-.4?"OLD_GROWTH_SPRUCE_TAIGA":micro>.4?"OLD_GROWTH_PINE_TAIGA":ctx.mountain&&detail>.4?"WINDSWEPT_FOREST":b;
        }
        if(b.equals("FOREST")||b.equals("FLOWER_FOREST")){
            // Non-broadleaf covers collapse both FOREST and FLOWER_FOREST to FOREST.
            if(!broadleaf(c))return "FOREST";
            boolean band=climate>=8&&climate<=28&&a>=25&&a<=66;
            if(band&&ctx.elevation>=700&&ctx.elevation<AlpineTerrain.snowline(ctx.lat)-650&&micro>.25&&((ctx.lon>=125&&ctx.lon<=145)||(ctx.lon>=-15&&ctx.lon<=45)))return "CHERRY_GROVE";
            // The stricter −0.5 test must precede the −0.15 birch test, or it would never fire.
            if(band&&c>=60&&c<=62&&climate>=14&&micro<-.5)return "OLD_GROWTH_BIRCH_FOREST";
            if(band&&c>=60&&c<=62&&climate>=14&&micro<-.15)return "BIRCH_FOREST";
            // The 0.6 test must precede DARK_FOREST's 0.25, which would otherwise absorb it.
            if(band&&micro>.6&&ctx.lon>=125&&ctx.lon<=145)return "PALE_GARDEN";
            if(band&&micro>.25)return "DARK_FOREST";
            if(band&&micro>.05&&c>=60&&c<=62)return "FLOWER_FOREST";
            return ctx.mountain&&conifer(c)?"WINDSWEPT_FOREST":"FOREST";
        }
        if(b.equals("SAVANNA"))return ctx.mountain?"WINDSWEPT_SAVANNA":ctx.elevation>=600&&micro>.15?"SAVANNA_PLATEAU":b;
        if(b.equals("PLAINS")||b.equals("SUNFLOWER_PLAINS")){
            if(!ctx.mountain&&c==130&&FullBiomes500.existingIslandRegion(ctx.lat,ctx.lon)&&micro>.55)return "MUSHROOM_FIELDS";
            if(ctx.mountain&&ctx.elevation>500)return "WINDSWEPT_HILLS";
            return micro>.25?"SUNFLOWER_PLAINS":"PLAINS";
        }
        return b;
    }

    /** Picks the ocean or river biome for a water column by latitude band. */
    static String water(int kind,int cover,int climate,double lat,int sea,int ground,int detail){
        if(kind==0){
            // Deep means ground minus sea of at least 30; at lat 45 with a difference of 10 this
            // yields OCEAN.
            boolean deep=ground-sea>=30;
            double a=Math.abs(lat);
            if(a>=70)return deep?"DEEP_FROZEN_OCEAN":"FROZEN_OCEAN";
            if(a>=55)return deep?"DEEP_COLD_OCEAN":"COLD_OCEAN";
            if(a>=40)return deep?"DEEP_OCEAN":"OCEAN";
            if(a>=25)return deep?"DEEP_LUKEWARM_OCEAN":"LUKEWARM_OCEAN";
            return deep?"DEEP_LUKEWARM_OCEAN":"WARM_OCEAN";
        }
        // Classes 2 and 3 become rivers, frozen from |lat| 66; any other class yields null.
        if(kind==2||kind==3)return Math.abs(lat)>=66?"FROZEN_RIVER":"RIVER";
        return null;
    }

    static String cave(int cover,int climate,double lat,double lon,boolean mountain,double elevation,double detail){
        // Delegates with the trailing flag fixed to true.
        return FullBiomes500.cave(cover,climate,lat,lon,mountain,elevation,detail,true);
    }

    static final Set<String> SPECIAL_SURFACES=Set.of("BADLANDS","ERODED_BADLANDS","WOODED_BADLANDS","MUSHROOM_FIELDS","OLD_GROWTH_PINE_TAIGA","OLD_GROWTH_SPRUCE_TAIGA","STONY_SHORE","SNOWY_BEACH","GROVE","ICE_SPIKES");
    /**
     * Unlisted biome names return the caller's fallback.
     */
    static Material surface(String base,Material fallback){return switch(base){case "BADLANDS","ERODED_BADLANDS"->Material.RED_SAND;case "WOODED_BADLANDS"->Material.GRASS_BLOCK;case "MUSHROOM_FIELDS"->Material.MYCELIUM;case "OLD_GROWTH_PINE_TAIGA","OLD_GROWTH_SPRUCE_TAIGA"->Material.PODZOL;case "STONY_SHORE"->Material.STONE;case "SNOWY_BEACH"->Material.SAND;case "GROVE","ICE_SPIKES"->Material.SNOW_BLOCK;default->fallback;};}
}
