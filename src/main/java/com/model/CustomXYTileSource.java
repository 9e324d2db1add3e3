package com.model;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

//Tile source that loads map tiles from a base URL followed by x, y and z query parameters
public class CustomXYTileSource extends OnlineTileSourceBase {

    public CustomXYTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels,
                           String aImageFilenameEnding, String[] aBaseUrl) {
        this(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
                aImageFilenameEnding, aBaseUrl, null);
    }

    public CustomXYTileSource(String aName, int aZoomMinLevel,
                            int aZoomMaxLevel, int aTileSizePixels,
                            String aImageFilenameEnding, String[] aBaseUrl,
                            String aCopyright) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
                aImageFilenameEnding, aBaseUrl, aCopyright);
    }

    @Override
    public String toString() {
        return name();
    }


    @Override
    public String getTileURLString(long pMapTileIndex) {
        // No separator is added before x, so the base URL must already end in "?" or "&"; a tile
        // at x=3, y=5, zoom 2 appends "x=3&y=5&z=2".
        return getBaseUrl()
                + "x=" + MapTileIndex.getX(pMapTileIndex)
                + "&" + "y=" + MapTileIndex.getY(pMapTileIndex)
                + "&" + "z=" + MapTileIndex.getZoom(pMapTileIndex);
    }
}
