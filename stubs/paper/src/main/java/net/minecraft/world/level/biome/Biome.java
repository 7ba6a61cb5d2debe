// Part of the stand-in for Paper 26.2 (not Paper): a biome: its climate and its generation settings.
package net.minecraft.world.level.biome;

public final class Biome {
    private final float temperature;
    private final BiomeGenerationSettings generationSettings;

    public Biome(float temperature, BiomeGenerationSettings generationSettings) {
        this.temperature = temperature;
        this.generationSettings = generationSettings;
    }

    public float getBaseTemperature() { return temperature; }
    public boolean coldEnoughToSnow() { return temperature < 0.15F; }
    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
}
