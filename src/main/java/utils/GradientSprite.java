package utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class GradientSprite extends Sprite {
    public GradientSprite (TextureRegion texture){
        super();

        this.setRegion(texture);
    }
    public void setGradientColors(Color top, Color bottom, boolean horizontalGradient) {
        // Get The vertices of the Sprite
        float[] vertices = getVertices();

        float topBits = top.toFloatBits(); // Packed float value of the color
        float bottomBits = bottom.toFloatBits();

        // The packed colors of the four corners sit at indices 2, 7, 12 and 17
        if (!horizontalGradient) {
            // Vertical Gradient
            vertices[2] = bottomBits;
            // Corners 7 and 12 are the sprite's upper vertices, so they take the top color.
            vertices[7] = topBits;
            vertices[12] = topBits;
            vertices[17] = bottomBits;
        }else {
            // Horizontal Gradient
            vertices[2] = topBits;
            // Here the top color fills the left corners 2 and 7, and the bottom color fills the
            // right corners.
            vertices[7] = topBits;
            vertices[12] = bottomBits;
            vertices[17] = bottomBits;
        }
    }
}
