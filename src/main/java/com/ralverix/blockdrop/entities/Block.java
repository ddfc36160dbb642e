package com.ralverix.blockdrop.entities;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;

/**
 * One shape of a block set: the grey question at the bottom or one of the possible answers above
 * it. It is one fixture of its set's body, and the fixture's user data is the block.
 */
public class Block {
    public enum BlockType {RECTANGLE, CIRCLE, ELLIPSE}

    /**
     * The shape of the blocks in sets made from now on, as the player chose it.
     */
    public static BlockType blockType = BlockType.RECTANGLE;

    public static final Color QUESTION_COLOR = Color.GRAY;
    public static final Color ANSWER_COLOR = Color.ROYAL;
    public static final Color CORRECT_COLOR = Color.GREEN;
    public static final Color INCORRECT_COLOR = Color.RED;

    // Box2D polygons hold at most 8 vertices, so an ellipse is tested as an octagon.
    private static final int ELLIPSE_VERTICES = 8;
    private static final int SEGMENTS = 48;

    private final BlockType type;
    private final float width;
    private final float height;
    private final float centreY;
    private final boolean question;
    private final boolean correctAnswer;
    private final Fixture fixture;
    private Color color;
    private boolean hasBeenTouched = false;

    /**
     * Adds the block to the body, centred on x = 0 and y = centreY in the body's own space.
     */
    public Block(Body body, BlockType type, float width, float height, float centreY, boolean question, boolean correctAnswer) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.centreY = centreY;
        this.question = question;
        this.correctAnswer = correctAnswer;
        color = question ? QUESTION_COLOR : ANSWER_COLOR;

        Shape shape;
        if (type == BlockType.CIRCLE) {
            CircleShape circle = new CircleShape();
            circle.setRadius(width / 2.f);
            circle.setPosition(new Vector2(0, centreY));
            shape = circle;
        } else if (type == BlockType.ELLIPSE) {
            float[] vertices = new float[2 * ELLIPSE_VERTICES];
            for (int i = 0; i < ELLIPSE_VERTICES; i++) {
                float angle = i * MathUtils.PI2 / ELLIPSE_VERTICES;
                vertices[2 * i] = width / 2.f * MathUtils.cos(angle);
                vertices[2 * i + 1] = centreY + height / 2.f * MathUtils.sin(angle);
            }
            PolygonShape polygon = new PolygonShape();
            polygon.set(vertices);
            shape = polygon;
        } else {
            PolygonShape box = new PolygonShape();
            box.setAsBox(width / 2.f, height / 2.f, new Vector2(0, centreY), 0);
            shape = box;
        }
        fixture = body.createFixture(shape, 0);
        fixture.setUserData(this);
        shape.dispose();
    }

    /**
     * Draws the block filled, where its body is now. The ShapeRenderer must have begun.
     */
    public void render(ShapeRenderer shapeRenderer) {
        Vector2 position = fixture.getBody().getPosition();
        float x = position.x;
        float y = position.y + centreY;
        shapeRenderer.setColor(color);
        if (type == BlockType.CIRCLE) {
            shapeRenderer.circle(x, y, width / 2.f, SEGMENTS);
        } else if (type == BlockType.ELLIPSE) {
            shapeRenderer.ellipse(x - width / 2.f, y - height / 2.f, width, height, SEGMENTS);
        } else {
            shapeRenderer.rect(x - width / 2.f, y - height / 2.f, width, height);
        }
    }

    public boolean isQuestion() {
        return question;
    }

    public boolean isCorrectAnswer() {
        return correctAnswer;
    }

    public boolean hasBeenTouched() {
        return hasBeenTouched;
    }

    public void setHasBeenTouched(boolean hasBeenTouched) {
        this.hasBeenTouched = hasBeenTouched;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Fixture getFixture() {
        return fixture;
    }
}
