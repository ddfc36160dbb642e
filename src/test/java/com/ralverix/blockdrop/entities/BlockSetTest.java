/*
 * Builds 100 block sets of each shape in a zero-gravity world, using the arcade figures, and
 * checks each one against its question block. Every block must fit the size limits and the 4.4 m
 * view and have the chosen shape. Exactly one answer must be a same-size replica, and every other
 * answer must differ by more than 0.1 m in width or height.
 */
package com.ralverix.blockdrop.entities;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.ralverix.blockdrop.screens.GameScreen;
import org.junit.Test;

import static com.ralverix.blockdrop.HeadlessGameTest.bounds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BlockSetTest {
    private static final float EPSILON = 1e-4f;

    @Test
    public void everySetHasOneReplicaAndWrongAnswersOfAnotherSizeInItsChosenShape() {
        // BlockSet reads this static to place its column, so it is set before any set is built;
        // 4.4 m puts the view from -2.2 to 2.2 m.
        GameScreen.screenHeightInMeters = 4.4f;
        World world = new World(new Vector2(0, 0), true);
        for (Block.BlockType type : Block.BlockType.values()) {
            Block.blockType = type;
            for (int n = 0; n < 100; n++) {
                // Arcade's figures: 3 answers, 0.78 x 0.83 m for each block, gaps of 0.18 and 0.36 m.
                BlockSet set = new BlockSet(world, 0, 0.78f, 0.83f, 3, 0.18f, 0.36f);
                Rectangle question = bounds(set.getQuestionBlock().getFixture());
                int replicas = 0;
                for (Fixture fixture : set.getBody().getFixtureList()) {
                    Block block = (Block) fixture.getUserData();
                    Rectangle size = bounds(fixture);
                    assertTrue(size.width <= 0.78f + EPSILON && size.height <= 0.83f + EPSILON);
                    assertTrue(size.y >= -2.2f - EPSILON && size.y + size.height <= 2.2f + EPSILON);
                    // A rectangle must be a four-vertex box, an ellipse an eight-vertex polygon,
                    // and a circle a CircleShape.
                    int vertices = type == Block.BlockType.RECTANGLE ? 4 : 8;
                    assertTrue(type == Block.BlockType.CIRCLE ? fixture.getShape() instanceof CircleShape
                            : ((PolygonShape) fixture.getShape()).getVertexCount() == vertices);
                    if (block.isQuestion()) continue;
                    // The larger of the width and height gaps. Neighbouring size steps differ by
                    // 0.2, so the smallest real gap is 0.2 x 0.78 = 0.156 m, which clears the 0.1
                    // m bound.
                    float difference = Math.max(Math.abs(size.width - question.width), Math.abs(size.height - question.height));
                    if (block.isCorrectAnswer()) {
                        replicas++;
                        assertEquals(0f, difference, EPSILON);
                    } else {
                        assertTrue(difference > 0.1f);
                    }
                }
                assertEquals(1, replicas);
                // Each body is destroyed before the next is built, so the world holds one set at a
                // time over the 300 builds.
                world.destroyBody(set.getBody());
            }
        }
        world.dispose();
    }
}
