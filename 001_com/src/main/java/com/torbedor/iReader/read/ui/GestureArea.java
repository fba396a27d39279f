/*
 * Classifies a touch point by the region of a width x height area it falls in. The area can be
 * split into left/right halves, top/bottom halves, four quadrants or a three-by-three grid.
 * getArea keeps no state and returns Unknow when no region matches.
 */
package com.torbedor.iReader.read.ui;

public class GestureArea
{

    public enum AreaType
    {
        Two_LR, Two_TB, Four, Nine
    }

    /**
     * Grid cells are numbered row by row from the top left, and Four_One to Four_Four follow the
     * same order.
     */
    public enum Area
    {
        Unknow,
        Nine_One, Nine_Two, Nine_Three, Nine_Four, Nine_Five, Nine_Six, Nine_Seven, Nine_Eight, Nine_Nine,
        Four_One, Four_Two, Four_Three, Four_Four,
        Two_LR_One, Two_LR_Two,
        Two_TB_One, Two_TB_Two,
    }

    /**
     * Nine_One Nine_Two Nine_Three
     * Nine_Four Nine_Five Nine_Six
     * Nine_Seven Nine_Eight Nine_Nine
     */
    public static Area getArea(final AreaType type, int width, int height, int x, int y)
    {

        Area area = Area.Unknow;
        int xrange = 0;
        switch (type)
        {
            // A point exactly on the midline (x equal to width / 2) counts as the second half;
            // Two_TB treats the y midline the same way.
            case Two_LR:
                xrange = width / 2;
                if (x < xrange)
                {
                    area = Area.Two_LR_One;
                } else
                {
                    area = Area.Two_LR_Two;
                }
                break;
            case Two_TB:
                xrange = height / 2;
                if (y < xrange)
                {
                    area = Area.Two_TB_One;
                } else
                {
                    area = Area.Two_TB_Two;
                }
                break;
            // Quadrant tests use strict comparisons on both sides, so a point exactly on either
            // midline matches no quadrant and stays Unknow, e.g. x = 400 in an 800x600 area.
            case Four:
                xrange = width / 2;
                int yrange = height / 2;
                if (y < yrange && x < xrange)
                {
                    area = Area.Four_One;
                } else if (y < yrange && x > xrange)
                {
                    area = Area.Four_Two;
                } else if (y > yrange && x < xrange)
                {
                    area = Area.Four_Three;
                } else if (y > yrange && x > xrange)
                {
                    area = Area.Four_Four;
                }
                break;
            // Each third is width / 3 or height / 3 in integer division, and a point on a
            // third-line falls into the centre column or row. Example: 900x1500 gives xrange 300,
            // rightx 600, yrange 500 and bottomy 1000, so (650, 1200) is Nine_Nine and (300, 500)
            // is Nine_Five.
            case Nine:
                xrange = width / 3;
                yrange = height / 3;
                int rightx = width - xrange;
                int bottomy = height - yrange;

                if (y < yrange && x > rightx)
                {
                    area = Area.Nine_Three;
                } else if (y < yrange)
                {
                    if (x < xrange)
                    {
                        area = Area.Nine_One;
                    } else if (x > rightx)
                    {
                        area = Area.Nine_Three;
                    } else
                    {
                        area = Area.Nine_Two;
                    }
                } else if (y > bottomy)
                {
                    if (x < xrange)
                    {
                        area = Area.Nine_Seven;
                    } else if (x > rightx)
                    {
                        area = Area.Nine_Nine;
                    } else
                    {
                        area = Area.Nine_Eight;
                    }
                } else
                {
                    if (x < xrange)
                    {
                        area = Area.Nine_Four;
                    } else if (x > rightx)
                    {
                        area = Area.Nine_Six;
                    } else
                    {
                        area = Area.Nine_Five;
                    }
                }
                break;
        }
        return area;
    }
}
