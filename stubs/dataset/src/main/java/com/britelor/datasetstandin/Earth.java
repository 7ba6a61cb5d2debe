// Part of the stand-in for the AuronEarth dataset download server (not the real server): a coarse Earth of its own.
package com.britelor.datasetstandin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * A deliberately coarse Earth, rasterised on a global grid of 15 cells per degree (one cell = one 16x16 block of the
 * plugin's 240-per-degree tile masks): continents as a few polygons with seas cut out of them, lakes with their water
 * level, mountain ranges as ridges, rivers as polylines with a falling water surface, and rule-based land cover and
 * Koeppen climate. Coordinates are {latitude, longitude} in degrees.
 */
final class Earth {
    static final int PER_DEGREE = 15, WIDTH = 360 * PER_DEGREE, HEIGHT = 180 * PER_DEGREE;
    static final byte SEA = 0, LAND = 1, LAKE = 3;

    record Lake(String name, double level, double depth, double[][] outline) {}
    record Ridge(double height, double width, double[][] line) {}
    /** Points are {latitude, longitude, water surface metres}; halfWidth in degrees. */
    record River(String name, double halfWidth, double[][] course) {}

    static final double[][][] LAND_POLYGONS = {
            // Africa, Europe and Asia as one outline; the enclosed seas are cut out below.
            {{35.8, -5.9}, {35.5, -6.2}, {33, -8.8}, {30.5, -9.8}, {28, -13}, {24, -15.9}, {21, -17.1}, {15, -17.5},
                    {12, -16.8}, {9, -13.5}, {7, -11.5}, {4.5, -7.5}, {5, -4}, {6, 1}, {6.3, 3.5}, {4.3, 6}, {4.5, 8.5},
                    {3, 9.8}, {-1, 9}, {-6, 12.2}, {-12, 13.7}, {-17, 11.8}, {-22, 14.4}, {-29, 16.5}, {-32.5, 18.2},
                    {-34.5, 18.3}, {-34.8, 20}, {-34, 25.5}, {-33, 27.9}, {-29.8, 31.1}, {-25.5, 32.9}, {-24, 35.5},
                    {-20, 35}, {-15, 40.5}, {-10.5, 40.5}, {-6, 39}, {-2, 41}, {2, 45.5}, {5, 48}, {10, 51},
                    {11.8, 51.2}, {11, 47}, {11.5, 43.5}, {12.6, 43.3}, {12.8, 43.6}, {13, 45}, {14.5, 49},
                    {16.5, 52.5}, {18, 56.5}, {21, 59.5}, {22.5, 59.8}, {24, 57}, {26.3, 56.4}, {25.3, 57.3},
                    {25.5, 61.5}, {25, 66.5}, {23.5, 68}, {22.5, 70}, {20, 72.6}, {18, 72.7}, {15, 73.6}, {10, 76.2},
                    {8, 77.5}, {9.5, 79}, {13, 80.6}, {16, 81.5}, {17.5, 83}, {20, 86.8}, {21.5, 87}, {21.7, 88.5},
                    {22, 90}, {22.5, 91.5}, {21, 92.3}, {16.5, 94.3}, {16, 97.6}, {13, 98.5}, {10, 98.5}, {8, 98.3},
                    {6.5, 100}, {1.3, 103.5}, {1.3, 104}, {6, 102.5}, {10, 99.5}, {13.5, 100.5}, {12.5, 102.5},
                    {10.5, 104.5}, {8.8, 105}, {10.5, 106.8}, {12.5, 109.3}, {16, 108.2}, {19, 105.8}, {21.5, 108},
                    {21.5, 110.5}, {22.5, 114}, {24.5, 118.5}, {27, 120.3}, {30.5, 122}, {32, 121}, {35, 119.5},
                    {37, 122.5}, {37.5, 120}, {39, 119}, {40.5, 122}, {39.5, 124.5}, {38, 124.8}, {34.8, 126.5},
                    {34.5, 128.5}, {35.5, 129.5}, {38.5, 128.5}, {41, 129.8}, {42.5, 130.7}, {42.9, 132.3},
                    {43.5, 135}, {46, 138}, {50, 140.5}, {53.5, 141.5}, {54, 137.5}, {59, 143}, {59.5, 150},
                    {59.3, 155}, {62, 164}, {64.5, 177}, {66, 179.99}, {70, 179.99}, {71, 160}, {72.5, 140},
                    {73.5, 128}, {76, 113}, {77.7, 104}, {76, 98}, {73.5, 80}, {72.5, 70}, {68.5, 68}, {69.5, 60},
                    {68.5, 54}, {67, 44.5}, {69, 36}, {70, 31}, {71, 26}, {70, 19.5}, {67.5, 14}, {64, 10}, {62, 5},
                    {59, 5.5}, {58, 7}, {59, 10}, {57.7, 10.6}, {57, 8.2}, {54, 8.7}, {53.5, 7}, {51, 2.5}, {50, 1.5},
                    {49.4, 0.3}, {49.6, -1.5}, {48.7, -1.5}, {48.6, -4.8}, {47.5, -3}, {46, -1.2}, {43.4, -1.8},
                    {43.5, -8}, {43, -9.3}, {38.7, -9.5}, {37, -9}, {36.2, -6}},
            // North and Central America
            {{71, -156}, {70, -141}, {69, -130}, {70, -115}, {68, -100}, {72, -95}, {69, -82}, {63, -78}, {60, -65},
                    {53, -56}, {47, -53}, {45, -61}, {43.5, -66}, {41.5, -70}, {40.5, -73.6}, {39, -74.5},
                    {35, -75.5}, {32, -80.5}, {27, -80}, {25.2, -80.4}, {27, -82.7}, {30, -84}, {29.5, -89}, {29, -94},
                    {26, -97.2}, {21, -97}, {18.5, -95}, {19, -91}, {21.5, -87}, {18, -88}, {15.5, -88}, {15, -83.5},
                    {11, -83.7}, {9, -79.5}, {8, -77.5}, {7.5, -78}, {8.5, -80}, {7.5, -81.5}, {9, -85}, {13, -87.5},
                    {15.5, -93}, {16, -97}, {18, -102}, {20.5, -105.5}, {23, -106}, {25, -108}, {30, -112.5},
                    {31.5, -114.8}, {31, -116.5}, {34, -118.5}, {35, -120.8}, {38, -123}, {42, -124.3}, {46, -124},
                    {48.4, -124.7}, {50, -127.5}, {54, -130.5}, {57, -135.5}, {59.5, -139.5}, {60, -145},
                    {59, -152}, {57.5, -157}, {55, -163}, {58.5, -157.5}, {60, -162}, {63, -165}, {65.5, -168},
                    {68, -166}},
            // South America
            {{12, -72}, {11, -64}, {10.5, -61.5}, {8.5, -60}, {5.8, -55}, {4.5, -51.5}, {0, -50}, {-1, -47},
                    {-3, -40}, {-5, -35.5}, {-8, -35}, {-13, -38.5}, {-18, -39.5}, {-22, -41}, {-23.1, -43.5},
                    {-23.5, -45.5}, {-25.5, -48.5}, {-28.5, -48.8}, {-32, -52}, {-34.5, -54}, {-35, -57},
                    {-36.5, -57}, {-39, -62}, {-41, -63}, {-42.5, -64}, {-47, -66}, {-50, -68.5}, {-52.5, -69},
                    {-55, -67}, {-55, -70}, {-52, -75}, {-47, -75.5}, {-41, -73.8}, {-37, -73.5}, {-33, -71.7},
                    {-27, -70.9}, {-18.5, -70.3}, {-15, -75.5}, {-12, -77}, {-6, -81}, {-3, -80.3}, {-1, -80.5},
                    {1.5, -79}, {4, -77.5}, {7.5, -77.9}, {8.8, -77}, {9, -76}, {11, -74.5}},
            // Greenland, Iceland, Britain, Ireland
            {{83, -40}, {82, -20}, {77, -18}, {70, -22}, {65, -38}, {60, -43}, {64, -51}, {70, -54}, {76, -66},
                    {78, -72}, {82, -62}},
            {{63.4, -20}, {64, -14}, {65.5, -13.5}, {66.5, -16}, {66.2, -23}, {65, -24}, {64, -22.5}},
            {{50, -5.7}, {50.8, 1.2}, {51.4, 1.4}, {52.9, 1.7}, {53.5, 0.1}, {55, -1.4}, {56, -2.5}, {57.7, -1.8},
                    {58.6, -3}, {58.5, -5}, {57, -6}, {55.5, -5.6}, {54.5, -3.5}, {53.3, -3}, {52.5, -4.1},
                    {51.6, -5.1}},
            {{51.5, -10}, {52, -6.2}, {54, -6}, {55.3, -7.3}, {55, -8.5}, {54, -10}, {53, -10}},
            // Japan (Honshu, Hokkaido, Kyushu), Kamchatka
            {{33.5, 130.9}, {34.5, 136}, {34.6, 138.3}, {34.9, 139.9}, {35.7, 140.9}, {37, 141}, {39.5, 142},
                    {41.5, 141.4}, {41.2, 139.9}, {39.5, 140}, {37.9, 139}, {37, 137}, {36, 136}, {35.5, 133},
                    {34.3, 131}},
            {{41.5, 140}, {43, 140.3}, {45.5, 141.8}, {44, 145.3}, {43, 145.6}, {42, 143.3}, {42.5, 141},
                    {41.5, 140.6}},
            {{34, 130}, {33.9, 131.8}, {31.3, 131.4}, {31.2, 130.2}, {32.8, 129.6}},
            {{51, 156.5}, {52.5, 158.3}, {53, 159.8}, {56, 162.5}, {60, 164}, {61.5, 160}, {58, 156}, {54.5, 155.6}},
            // Islands of the south: Sri Lanka, Madagascar, Sumatra, Borneo, Java, New Guinea, Australia, New Zealand
            {{9.8, 80}, {8, 81.8}, {6, 81.3}, {6.2, 80}, {8, 79.8}},
            {{-12, 49.3}, {-16, 50.3}, {-25, 47.2}, {-25.5, 45}, {-21.5, 43.3}, {-16, 44.3}},
            {{5.5, 95.3}, {2, 98.5}, {-1, 101}, {-4, 103.5}, {-6, 106}, {-5.5, 104.5}, {-2, 100.5}, {0.5, 99},
                    {3, 96}},
            {{7, 117}, {4, 118}, {1, 119}, {-2, 116.5}, {-4, 114.5}, {-3, 111}, {-1, 109.5}, {1.5, 109.5},
                    {4, 113.5}},
            {{-6, 106}, {-6.8, 108.5}, {-6.9, 112.5}, {-7.8, 114.5}, {-8.7, 114.3}, {-8, 110}, {-7, 106}},
            {{-1, 131}, {-2.5, 138}, {-5.5, 145.5}, {-8, 147.5}, {-10.5, 150.5}, {-8, 143.5}, {-9, 141},
                    {-7.5, 138.5}, {-4, 133.5}},
            {{-11, 142.5}, {-14, 143.5}, {-19, 146.3}, {-23, 150.8}, {-28, 153.6}, {-32, 152.6}, {-34, 151.6},
                    {-37.5, 150}, {-38.5, 146}, {-38.3, 141}, {-35.5, 138}, {-34.5, 137.8}, {-32.3, 133.7},
                    {-31.5, 131}, {-33.8, 123.5}, {-35, 118}, {-34.3, 115}, {-31.5, 115.6}, {-26, 113.5}, {-22, 114},
                    {-20, 118.5}, {-17, 122.3}, {-14, 126.5}, {-15, 129.5}, {-12, 131}, {-12.2, 136.7},
                    {-14.5, 135.5}, {-17.5, 140.8}, {-12, 141.7}},
            {{-34.5, 172.7}, {-37.5, 178.5}, {-41.5, 175.3}, {-46.5, 169}, {-46, 166.5}, {-41, 172}, {-39, 174}},
            // Antarctica
            {{-69, -180}, {-69, 180}, {-90, 180}, {-90, -180}}};

    static final double[][][] SEA_POLYGONS = {
            // Mediterranean (with the Adriatic), Black Sea, Red Sea, Persian Gulf, Baltic
            {{35.9, -6.1}, {36.1, -5.5}, {36.7, -4.5}, {37.6, -0.7}, {39.5, 0}, {41, 1}, {42.5, 3.2}, {43.3, 3.5},
                    {43.3, 6.5}, {44.2, 8.5}, {44, 10}, {42.5, 11}, {41.2, 13.5}, {40, 15.5}, {38, 15.6}, {38, 16.1},
                    {39.5, 17}, {40.5, 17.9}, {41.5, 16}, {42.5, 14.2}, {44, 12.5}, {45.5, 12.5}, {45.7, 13.7},
                    {44.5, 14.5}, {43, 17}, {41.8, 19.5}, {40, 20}, {38, 21.3}, {36.5, 22.5}, {37.9, 24}, {40.5, 23},
                    {40.9, 26}, {40, 26.2}, {38.5, 26.5}, {37, 27.5}, {36.5, 30}, {36.8, 34.5}, {36, 35.8},
                    {34.5, 35.9}, {33, 35.1}, {31.5, 34.5}, {31.2, 34.2}, {31.1, 33.5}, {31.55, 32.3}, {31.47, 31.5},
                    {31.5, 30.5}, {31.35, 29.9}, {31, 28}, {31.5, 25}, {32.8, 22}, {30.5, 19}, {33.5, 10.5},
                    {37.3, 10}, {37, 3}, {35.8, -1}, {35.6, -5.5}},
            {{41.2, 29}, {42.5, 27.8}, {44, 28.6}, {45.5, 29.7}, {46.6, 31}, {46, 33}, {45.3, 32.5}, {44.4, 33.5},
                    {45, 36.5}, {45.5, 36.8}, {47, 38}, {47.1, 39.3}, {45.3, 37}, {44.6, 38}, {43.3, 40},
                    {41.6, 41.6}, {41, 39.5}, {41.3, 36}, {42, 35}, {42, 33}, {41.1, 31}},
            {{12.6, 43.3}, {15.5, 39.7}, {18, 38.5}, {22, 36.8}, {24, 35.6}, {27, 33.9}, {29.7, 32.55},
                    {29.6, 32.75}, {27.9, 34.2}, {28.5, 34.7}, {29.5, 34.95}, {28, 35}, {25, 37.2}, {21, 39.1},
                    {17, 41.8}, {14.5, 42.9}, {12.8, 43.5}},
            {{26.4, 56.3}, {25, 55.5}, {24, 53}, {24.2, 51.6}, {26, 50.2}, {27, 49.5}, {29.5, 48}, {30, 48.8},
                    {29.8, 50.3}, {27.5, 52.5}, {26.5, 54.5}, {27, 56.1}, {26.6, 56.5}},
            {{57.7, 10.6}, {56, 10.8}, {54.5, 11}, {54, 14}, {54.8, 18.5}, {57, 21}, {59.4, 24}, {60, 29.5},
                    {60.5, 28.5}, {61.5, 22}, {63.5, 22.7}, {65.8, 25}, {65, 21.5}, {62.5, 17.5}, {60.5, 17.2},
                    {59, 18.5}, {56, 16}, {55.5, 13}, {58.5, 11.2}, {58.9, 10.7}},
            // Hudson Bay, Gulf of California
            {{63, -94}, {60, -94.5}, {57, -92.5}, {55, -82.5}, {51.5, -80}, {54.5, -79}, {58.5, -78},
                    {62.5, -78}, {64.5, -87}},
            {{31.5, -114.8}, {28, -112}, {24, -109.5}, {23, -109.5}, {25, -112.1}, {29, -114.5}}};

    static final Lake[] LAKES = {
            new Lake("Caspian", -28, 180, new double[][]{{47, 51.5}, {46.5, 49}, {44.5, 47}, {42, 48}, {40, 49.5},
                    {38, 48.9}, {36.7, 51}, {37, 54}, {38, 53.8}, {40, 53}, {41, 52.8}, {42.5, 52.5}, {44.5, 50.5},
                    {45.5, 52.5}, {47, 53}}),
            new Lake("Victoria", 1134, 60, new double[][]{{0.5, 33}, {0.3, 34}, {-1, 34.2}, {-2.5, 33}, {-2.2, 32},
                    {-0.5, 31.8}}),
            new Lake("Nasser", 180, 90, new double[][]{{23.9, 32.87}, {23.3, 33.15}, {22.5, 32.4}, {21.8, 31.3},
                    {21.9, 31.0}, {22.6, 31.75}, {23.5, 32.6}}),
            new Lake("Tanganyika", 773, 570, new double[][]{{-3.3, 29.2}, {-8.7, 31.2}, {-8.3, 30.5}, {-4.5, 29.1}}),
            new Lake("Geneva", 372, 150, new double[][]{{46.47, 6.15}, {46.53, 6.5}, {46.42, 6.95}, {46.33, 6.75},
                    {46.2, 6.15}}),
            new Lake("Baikal", 456, 900, new double[][]{{55.8, 109.3}, {55, 109.6}, {53.4, 108.5}, {52, 106.3},
                    {51.5, 104.5}, {51.8, 104}, {53, 106.5}, {54.5, 108.5}}),
            new Lake("Superior", 183, 150, new double[][]{{46.5, -92}, {47.5, -90}, {48.8, -88.5}, {48.5, -86},
                    {47.5, -84.7}, {46.5, -84.5}, {46.5, -87}, {46.8, -90}}),
            new Lake("Titicaca", 3812, 100, new double[][]{{-15.3, -69.5}, {-16, -68.8}, {-16.5, -69.2},
                    {-15.8, -70}})};

    static final Ridge[] RIDGES = {
            new Ridge(3500, 0.6, new double[][]{{44.2, 7}, {45.8, 7}, {46.5, 8.5}, {46.8, 10.5}, {47.2, 13}, {47.5, 15.5}}),
            new Ridge(2500, 0.3, new double[][]{{43, -1.5}, {42.6, 1}, {42.4, 3}}),
            new Ridge(6500, 1.2, new double[][]{{35.5, 74}, {32.5, 77.5}, {30.5, 80.5}, {28.5, 84}, {27.9, 86.9},
                    {27.8, 89}, {28, 92}, {28.5, 95}}),
            new Ridge(4200, 3.5, new double[][]{{33, 80}, {33, 96}}),
            new Ridge(5000, 1.2, new double[][]{{10, -72}, {5, -75.5}, {0, -78}, {-5, -79}, {-10, -77}, {-15, -73},
                    {-18, -69.5}, {-23, -67.5}, {-28, -69}, {-33, -70}, {-38, -71}, {-45, -72}, {-52, -73}}),
            new Ridge(3000, 2.5, new double[][]{{60, -125}, {55, -121}, {50, -116}, {45, -111}, {40, -106},
                    {35, -106}, {32, -108}}),
            new Ridge(1200, 1.2, new double[][]{{34, -85}, {37, -81}, {40, -78}, {42, -75.5}, {44, -72}, {47, -68}}),
            new Ridge(2500, 2, new double[][]{{14, 38.5}, {9, 39}, {7, 37.5}}),
            new Ridge(3000, 1, new double[][]{{0, 37.3}, {-3, 37.3}}),
            new Ridge(3500, 0.6, new double[][]{{43.5, 40}, {42.5, 45}, {41.5, 48}}),
            new Ridge(2500, 1.2, new double[][]{{37, 44.5}, {34, 47.5}, {30, 51.5}, {27.5, 56}}),
            new Ridge(1200, 1, new double[][]{{50, 58}, {60, 59.5}, {67, 65}}),
            new Ridge(1500, 1.5, new double[][]{{59, 7}, {63, 10}, {66, 14}, {69, 19}}),
            new Ridge(2500, 0.8, new double[][]{{30.5, -9}, {33, -3}, {35, 5}, {36.2, 9}}),
            new Ridge(2000, 0.4, new double[][]{{28.3, 33.7}, {28.9, 34.2}}),
            new Ridge(1500, 0.5, new double[][]{{27.5, 32.8}, {24, 35}}),
            new Ridge(2500, 0.5, new double[][]{{36.3, 137.3}, {35.4, 138.6}}),
            new Ridge(4500, 1.5, new double[][]{{42, 70}, {42.5, 80}, {43.5, 88}}),
            new Ridge(1000, 1.5, new double[][]{{-15, 145}, {-28, 152}, {-37, 148}}),
            new Ridge(2500, 1, new double[][]{{-29, 29.5}, {-25, 30.5}}),
            new Ridge(1000, 4, new double[][]{{-17, -46}, {-21, -44}}),
            new Ridge(2800, 6, new double[][]{{78, -40}, {66, -42}}),
            new Ridge(2500, 10, new double[][]{{-85, -180}, {-85, 180}})};

    static final River[] RIVERS = {
            new River("Nile", 0.006, new double[][]{{0.42, 33.2, 1134}, {3.5, 31.6, 500}, {6.5, 31.5, 420},
                    {9.5, 31.6, 390}, {12, 32.7, 380}, {15.6, 32.5, 375}, {17.5, 33.9, 345}, {18.8, 32.1, 300},
                    {19.2, 30.5, 230}, {20.5, 30.3, 210}, {21.8, 31.3, 180}, {24.09, 32.9, 90}, {25.7, 32.65, 75},
                    {26.15, 32.7, 70}, {27.2, 31.2, 50}, {28.1, 30.75, 40}, {29.07, 31.1, 28}, {30.03, 31.222, 18},
                    {30.2, 31.15, 15}, {31.55, 30.4, 0}}),
            new River("Damietta", 0.005, new double[][]{{30.2, 31.15, 15}, {31.6, 31.8, 0}}),
            new River("Seine", 0.004, new double[][]{{48.3, 4.1, 150}, {48.5, 3.3, 60}, {48.83, 2.35, 30},
                    {49.0, 1.8, 20}, {49.25, 1.2, 10}, {49.5, 0.1, 0}}),
            new River("Rhine", 0.005, new double[][]{{47.6, 9.4, 395}, {47.58, 7.6, 250}, {49, 8.3, 100},
                    {50, 8.2, 80}, {50.9, 6.95, 40}, {51.85, 6.1, 10}, {52, 4.0, 0}}),
            new River("Danube", 0.006, new double[][]{{48, 8.5, 680}, {48.4, 10, 450}, {48.6, 13.4, 300},
                    {48.2, 16.4, 160}, {47.5, 19.05, 100}, {45.3, 19.9, 75}, {44.7, 22.5, 40}, {43.7, 25, 20},
                    {44.1, 28, 5}, {45.2, 29.9, 0}}),
            new River("Volga", 0.008, new double[][]{{57.5, 33, 200}, {56.3, 44, 70}, {55.8, 49.1, 50},
                    {53.2, 50.1, 20}, {48.7, 44.5, -10}, {46.4, 48.2, -28}}),
            new River("Euphrates", 0.005, new double[][]{{38.5, 38.5, 800}, {36, 38.2, 300}, {34.4, 40.9, 170},
                    {33.4, 43.3, 50}, {31, 46.2, 5}, {29.8, 48.7, 0}}),
            new River("Tigris", 0.005, new double[][]{{37.9, 40.2, 600}, {36.3, 43.1, 220}, {33.32, 44.42, 35},
                    {31, 47.4, 5}, {29.8, 48.7, 0}}),
            new River("Indus", 0.006, new double[][]{{35, 75, 2500}, {33.9, 72.2, 300}, {30, 71, 100},
                    {27.7, 68.9, 50}, {24.2, 67.2, 0}}),
            new River("Ganges", 0.008, new double[][]{{30, 78.3, 300}, {27, 80.5, 120}, {25.4, 82, 80},
                    {25.6, 85.1, 50}, {24.2, 88.1, 15}, {22.3, 88.05, 3}, {21.4, 88.1, 0}}),
            new River("Yangtze", 0.008, new double[][]{{32.5, 98, 3500}, {29.5, 104.5, 300}, {30.6, 111, 60},
                    {30.6, 114.3, 25}, {32, 118.8, 8}, {31.5, 122.1, 0}}),
            new River("Amazon", 0.012, new double[][]{{-4.5, -73.5, 100}, {-3.2, -65, 40}, {-3.1, -60, 20},
                    {-2.5, -55, 10}, {-1.5, -52, 5}, {-0.3, -49.5, 0}}),
            new River("Mississippi", 0.006, new double[][]{{47.2, -95.2, 450}, {44.9, -93.2, 210},
                    {41.5, -90.6, 170}, {38.6, -90.2, 120}, {35.1, -90.1, 60}, {32.3, -90.9, 25}, {30.0, -90.1, 1},
                    {29.0, -89.3, 0}}),
            new River("Congo", 0.01, new double[][]{{0.5, 25.2, 380}, {2, 22, 330}, {0, 18, 300}, {-4.3, 15.3, 270},
                    {-6.0, 12.0, 0}}),
            new River("Ob", 0.008, new double[][]{{53.3, 84.2, 100}, {55, 83.3, 80}, {57, 82, 50}, {61, 69, 20},
                    {66.8, 66.4, 0}, {68.8, 67.2, 0}}),
            new River("Lena", 0.008, new double[][]{{54, 107, 400}, {58, 115, 200}, {62, 129.85, 100},
                    {66, 124, 50}, {73.8, 126.8, 0}})};

    final byte[] kind = new byte[WIDTH * HEIGHT];
    final byte[] lakeIndex = new byte[WIDTH * HEIGHT];
    final float[] elevation = new float[WIDTH * HEIGHT];
    final byte[] cover = new byte[WIDTH * HEIGHT];
    private final float[] shore = new float[WIDTH * HEIGHT];

    Earth() {
        IntStream.range(0, HEIGHT).parallel().forEach(this::rasterRow);
        distances();
        IntStream.range(0, HEIGHT).parallel().forEach(row -> {
            for (int column = 0; column < WIDTH; column++) elevateAndCover(row, column);
        });
    }

    static double latitude(int row) { return 90 - (row + 0.5) / PER_DEGREE; }
    static double longitude(int column) { return -180 + (column + 0.5) / PER_DEGREE; }
    static int row(double latitude) { return Math.clamp((int) Math.floor((90 - latitude) * PER_DEGREE), 0, HEIGHT - 1); }
    static int column(double longitude) {
        return Math.floorMod((int) Math.floor((longitude + 180) * PER_DEGREE), WIDTH);
    }

    /** Even-odd scanline fill of one row: land polygons, then seas, then lakes. */
    private void rasterRow(int row) {
        double lat = latitude(row);
        int offset = row * WIDTH;
        for (double[][] polygon : LAND_POLYGONS) fill(polygon, lat, offset, LAND, -1);
        for (double[][] polygon : SEA_POLYGONS) fill(polygon, lat, offset, SEA, -1);
        for (int i = 0; i < LAKES.length; i++) fill(LAKES[i].outline, lat, offset, LAKE, i);
    }

    private void fill(double[][] ring, double lat, int offset, byte value, int lake) {
        List<Double> crossings = new ArrayList<>();
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            if ((ring[i][0] > lat) != (ring[j][0] > lat)) {
                crossings.add(ring[j][1] + (lat - ring[j][0]) * (ring[i][1] - ring[j][1]) / (ring[i][0] - ring[j][0]));
            }
        }
        double[] xs = crossings.stream().mapToDouble(Double::doubleValue).toArray();
        Arrays.sort(xs);
        for (int k = 0; k + 1 < xs.length; k += 2) {
            int from = (int) Math.ceil((xs[k] + 180) * PER_DEGREE - 0.5);
            int to = (int) Math.floor((xs[k + 1] + 180) * PER_DEGREE - 0.5);
            for (int column = Math.max(0, from); column <= Math.min(WIDTH - 1, to); column++) {
                if (value == LAKE && kind[offset + column] != LAND) continue;
                kind[offset + column] = value;
                if (lake >= 0) lakeIndex[offset + column] = (byte) lake;
            }
        }
    }

    /** Chamfer distance (in degrees) from every cell to the nearest cell on the other side of the shore. */
    private void distances() {
        Arrays.fill(shore, 1e6f);
        for (int pass = 0; pass < 2; pass++) {
            int d = pass == 0 ? -1 : 1;
            for (int r0 = 0; r0 < HEIGHT; r0++) {
                int r = pass == 0 ? r0 : HEIGHT - 1 - r0;
                boolean edgeRow = r + d < 0 || r + d >= HEIGHT;
                for (int c0 = 0; c0 < WIDTH; c0++) {
                    int c = pass == 0 ? c0 : WIDTH - 1 - c0;
                    int i = r * WIDTH + c;
                    boolean sea = kind[i] == SEA;
                    float best = shore[i];
                    if (c + d >= 0 && c + d < WIDTH) best = Math.min(best, via(i + d, sea, 1f));
                    if (!edgeRow) {
                        int j = i + d * WIDTH;
                        best = Math.min(best, via(j, sea, 1f));
                        if (c + d >= 0 && c + d < WIDTH) best = Math.min(best, via(j + d, sea, 1.414f));
                        if (c - d >= 0 && c - d < WIDTH) best = Math.min(best, via(j - d, sea, 1.414f));
                    }
                    shore[i] = best;
                }
            }
        }
        for (int i = 0; i < shore.length; i++) shore[i] /= PER_DEGREE;
    }

    private float via(int j, boolean sea, float step) {
        return (kind[j] == SEA) != sea ? step * 0.5f : shore[j] + step;
    }

    private void elevateAndCover(int row, int column) {
        int i = row * WIDTH + column;
        double lat = latitude(row), lon = longitude(column);
        double distance = shore[i];
        if (kind[i] == SEA) {
            elevation[i] = (float) -(3 + 3800 * (1 - Math.exp(-distance / 2.5)));
            cover[i] = (byte) 210;
            return;
        }
        if (kind[i] == LAKE) {
            Lake lake = LAKES[lakeIndex[i]];
            elevation[i] = (float) (lake.level - Math.min(lake.depth, 8 + distance * 400));
            cover[i] = (byte) 210;
            return;
        }
        double height = 8 + 240 * (1 - Math.exp(-distance / 2.0)) + 120 * noise(lat / 4, lon / 4, 3);
        for (int r = 0; r < RIDGES.length; r++) {
            Ridge ridge = RIDGES[r];
            double d = distance(ridge.line, RIDGE_BOXES[r], lat, lon, ridge.width * 3);
            if (d < ridge.width * 3) height += ridge.height * Math.exp(-(d / ridge.width) * (d / ridge.width))
                    * (0.8 + 0.2 * noise(lat * 2, lon * 2, 5));
        }
        for (int r = 0; r < RIVERS.length; r++) {
            double[] near = nearest(RIVERS[r].course, RIVER_BOXES[r], lat, lon, 0.5);
            if (near != null) {
                double t = Math.min(1, near[0] / 0.5);
                height = Math.min(height, near[1] + 4 + (height - near[1] - 4) * t * t);
            }
        }
        if (lat < -66 || greenland(lat, lon)) height = Math.max(height, 300);
        elevation[i] = (float) Math.clamp(height, 6, 8800);
        cover[i] = (byte) landCover(lat, lon, height);
    }

    /** ESA CCI style land cover codes. */
    static int landCover(double lat, double lon, double height) {
        int climate = climate(lat, lon, height);
        double n = noise(lat * 1.5, lon * 1.5, 11);
        if (climate == 30 || height > snowline(lat)) return 220;
        if (height > 2500) return n > 0 ? 200 : 150;
        if (height > 1800) return n > 0 ? 130 : 70;
        if (near(lat, lon, 30.0444, 31.2357, 0.06) || near(lat, lon, 48.8566, 2.3522, 0.07)
                || near(lat, lon, 35.6762, 139.6503, 0.07)) return 190;
        if (lat > 29.9 && lat < 31.5 && lon > 30.0 && lon < 32.2 && lat - 29.9 > Math.abs(lon - 31.1) * 0.9) return 10;
        if (lat > 22 && lat < 30.1 && nileDistance(lat, lon) < 0.12) return 20;
        if (lat > 5.5 && lat < 9.5 && lon > 29.5 && lon < 32.5) return 180;
        if (lat > 21.4 && lat < 22.6 && lon > 88.6 && lon < 91) return 170;
        if (lat > -20 && lat < -16 && lon > -58 && lon < -55) return 160;
        if (lat > 58 && lat < 63 && lon > 70 && lon < 80) return 180;
        return switch (climate) {
            case 29 -> n > 0.3 ? 150 : 140;
            case 1, 2 -> 50;
            case 3 -> n > 0.2 ? 60 : n > -0.3 ? 130 : 120;
            case 4 -> n > 0.55 ? 150 : 200;
            case 5 -> n > 0.2 ? 150 : 200;
            case 6 -> n > 0 ? 130 : 120;
            case 7 -> n > 0.3 ? 120 : 130;
            case 8 -> n > 0.1 ? 120 : n > -0.4 ? 10 : 30;
            case 11 -> n > 0 ? 10 : 60;
            case 14, 15 -> n > 0.25 ? 60 : n > -0.2 ? 10 : n > -0.5 ? 90 : 30;
            case 25, 26 -> n > 0.2 ? 90 : n > -0.2 ? 11 : 60;
            case 27 -> n > -0.2 ? 70 : 90;
            case 28 -> n > 0 ? 80 : 70;
            default -> 130;
        };
    }

    static double snowline(double lat) {
        return 5200 - 4800 * Math.clamp((Math.abs(lat) - 25) / 45, 0, 1);
    }

    /** Koeppen-Geiger classes 1..30 (Af .. EF). */
    static int climate(double lat, double lon, double height) {
        double a = Math.abs(lat);
        if (lat < -62 || greenland(lat, lon) || height > 5500) return 30;
        if (a > 67 || height > 3600) return 29;
        if (lat > 15 && lat < 31 && lon > -17 && lon < 60) return 4;             // Sahara and Arabia
        if (lat > 10 && lat < 15 && lon > -17 && lon < 40) return 6;             // Sahel
        if (lat > 38 && lat < 47 && lon > 90 && lon < 115) return 5;             // Gobi
        if (lat > 40 && lat < 51 && lon > 50 && lon < 85) return 7;              // Kazakh steppe
        if (lat > 25 && lat < 33 && lon > 60 && lon < 72) return 4;              // Iran, Thar
        if (lat > -32 && lat < -20 && lon > 118 && lon < 145) return 4;          // inner Australia
        if (lat > -28 && lat < -18 && lon > -71 && lon < -68) return 4;          // Atacama
        if (lat > 30 && lat < 37 && lon > -117 && lon < -105) return 4;          // south-western deserts
        if (lat > 37 && lat < 49 && lon > -120 && lon < -100) return 7;          // Great Plains, Great Basin
        if (lat > 30 && lat < 45 && lon > -10 && lon < 40) return 8;             // Mediterranean
        if (lat > 32 && lat < 42 && lon > -124 && lon < -117) return 8;          // California
        if (a < 6 || lat > -12 && lat < 2 && lon > -75 && lon < -45) return 1;
        if (lat > 5 && lat < 20 && lon > 92 && lon < 110) return 2;
        if (a < 20) return 3;
        if (lat > 20 && lat < 30 && lon > 68 && lon < 92) return 11;
        if (a < 35) return 14;
        if (lat > 43 && lat < 60 && lon > -11 && lon < 16) return 15;
        if (a < 43) return lon > 100 || lon < -60 ? 14 : 15;
        if (a < 55) return 26;
        if (lat > 60 && lon > 100) return 28;
        return 27;
    }

    static boolean greenland(double lat, double lon) {
        return lat > 59 && lon > -73 && lon < -12 && (lat > 75 || lon > -56);
    }

    static boolean near(double lat, double lon, double plat, double plon, double radius) {
        return Math.abs(lat - plat) < radius && Math.abs(lon - plon) < radius;
    }

    static double nileDistance(double lat, double lon) {
        double[] near = nearest(RIVERS[0].course, RIVER_BOXES[0], lat, lon, 1);
        return near == null ? 9 : near[0];
    }

    /** Distance to a polyline, or limit when every segment's box is farther than limit. */
    static double distance(double[][] line, double[] box, double lat, double lon, double limit) {
        double best = limit;
        if (!inBox(box, lat, lon, limit)) return best;
        for (int s = 0; s + 1 < line.length; s++) {
            double[] a = line[s], b = line[s + 1];
            if (lat < Math.min(a[0], b[0]) - limit || lat > Math.max(a[0], b[0]) + limit
                    || lon < Math.min(a[1], b[1]) - limit || lon > Math.max(a[1], b[1]) + limit) continue;
            best = Math.min(best, segment(a, b, lat, lon)[0]);
        }
        return best;
    }

    /** {distance, interpolated third coordinate} of the nearest point of a course within limit, else null. */
    static double[] nearest(double[][] course, double[] box, double lat, double lon, double limit) {
        double[] best = null;
        if (!inBox(box, lat, lon, limit)) return null;
        for (int s = 0; s + 1 < course.length; s++) {
            double[] a = course[s], b = course[s + 1];
            if (lat < Math.min(a[0], b[0]) - limit || lat > Math.max(a[0], b[0]) + limit
                    || lon < Math.min(a[1], b[1]) - limit || lon > Math.max(a[1], b[1]) + limit) continue;
            double[] hit = segment(a, b, lat, lon);
            if (hit[0] < limit && (best == null || hit[0] < best[0])) {
                best = new double[]{hit[0], a.length > 2 ? a[2] + (b[2] - a[2]) * hit[1] : 0};
            }
        }
        return best;
    }

    static final double[][] RIDGE_BOXES = java.util.Arrays.stream(RIDGES).map(r -> box(r.line())).toArray(double[][]::new);
    static final double[][] RIVER_BOXES = java.util.Arrays.stream(RIVERS).map(r -> box(r.course())).toArray(double[][]::new);

    /** {south, north, west, east} of a polyline. */
    private static double[] box(double[][] line) {
        double[] box = {90, -90, 180, -180};
        for (double[] p : line) {
            box[0] = Math.min(box[0], p[0]);
            box[1] = Math.max(box[1], p[0]);
            box[2] = Math.min(box[2], p[1]);
            box[3] = Math.max(box[3], p[1]);
        }
        return box;
    }

    private static boolean inBox(double[] box, double lat, double lon, double limit) {
        return lat >= box[0] - limit && lat <= box[1] + limit && lon >= box[2] - limit && lon <= box[3] + limit;
    }

    /** {distance, t} from a point to segment a-b, longitude shrunk by cos(latitude). */
    static double[] segment(double[] a, double[] b, double lat, double lon) {
        double k = Math.cos(Math.toRadians(lat));
        double ax = a[1] * k, ay = a[0], bx = b[1] * k, by = b[0], px = lon * k, py = lat;
        double dx = bx - ax, dy = by - ay, length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.clamp(((px - ax) * dx + (py - ay) * dy) / length, 0, 1);
        double ex = ax + t * dx - px, ey = ay + t * dy - py;
        return new double[]{Math.sqrt(ex * ex + ey * ey), t};
    }

    /** Smooth deterministic value noise in -1..1. */
    static double noise(double x, double y, int salt) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        double a = hash(x0, y0, salt), b = hash(x0 + 1, y0, salt), c = hash(x0, y0 + 1, salt), d = hash(x0 + 1, y0 + 1, salt);
        return (a + (b - a) * fx) * (1 - fy) + (c + (d - c) * fx) * fy;
    }

    private static double hash(int x, int y, int salt) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h >>> 11) / (double) (1L << 53) * 2 - 1;
    }

    /** Bilinear elevation from the cell centres. */
    double elevationAt(double lat, double lon) {
        double fy = (90 - lat) * PER_DEGREE - 0.5, fx = (lon + 180) * PER_DEGREE - 0.5;
        int y0 = (int) Math.floor(fy), x0 = (int) Math.floor(fx);
        double ty = fy - y0, tx = fx - x0;
        return (1 - ty) * ((1 - tx) * at(y0, x0) + tx * at(y0, x0 + 1)) + ty * ((1 - tx) * at(y0 + 1, x0) + tx * at(y0 + 1, x0 + 1));
    }

    private double at(int row, int column) {
        return elevation[Math.clamp(row, 0, HEIGHT - 1) * WIDTH + Math.floorMod(column, WIDTH)];
    }

    int index(double lat, double lon) { return row(lat) * WIDTH + column(lon); }
}
