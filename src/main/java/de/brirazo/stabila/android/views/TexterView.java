/*
 * Shows measurement labels as rounded boxes over a sketch and lets the user drag, edit or delete
 * them. addData replaces the in-memory list from a cursor, and handleTextCollision restacks the
 * labels that sit on the centre column, writing moved or dropped ones back through Text's record
 * methods. addMeasure creates such a centre label from a device measurement. onTouchEvent runs a
 * small state machine over mode, activeText and actionDownTime, and hit-tests with
 * findTextByCoordinate, which uses the same box geometry as onDraw. An undo action is registered
 * before each create, move or delete.
 */
package de.brirazo.stabila.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.androidquery.util.AQUtility;

import de.brirazo.stabila.android.bluetooth.DistoMeasurement;
import de.brirazo.stabila.android.classes.JQuery;
import de.brirazo.stabila.android.classes.TextRect;
import de.brirazo.stabila.android.database.Sketch;
import de.brirazo.stabila.android.database.Text;
import de.brirazo.stabila.android.undo.UndoManager;
import de.brirazo.stabila.android.undo.actions.UndoActionCreateText;
import de.brirazo.stabila.android.undo.actions.UndoActionDeleteText;
import de.brirazo.stabila.android.undo.actions.UndoActionMoveText;

import java.util.ArrayList;
import java.util.Collections;

public class TexterView extends View {

    /**
     * Lock shared by addData and handleTextCollision; the nested acquisition from addData works
     * because Java monitors are reentrant.
     */
    private static final Integer SYNC = 0;
    /**
     * NORMAL waits for a tap or for a drag to begin; EDIT_POINT means activeText follows the
     * finger. MOVE is never assigned in this class.
     */
    private enum Mode {
        NORMAL, MOVE, EDIT_POINT
    }

    private Paint paintFont;
    private Paint paintTextFilled;
    private Paint paintTextFilledActive;
    private Handler handler = new Handler();

    /**
     * Labels of the current sketch in draw and hit-test order, replaced wholesale by addData.
     */
    private ArrayList<Text> texts = new ArrayList<Text>();
    private Mode mode;
    /**
     * Label under the current gesture, or the one just created by addMeasure; drawText paints it
     * with the red backdrop while it is set.
     */
    private Text activeText;
    private Sketch sketch;
    /**
     * Time of the last ACTION_DOWN, used to tell a tap from a drag.
     */
    private long actionDownTime;

    public TexterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }
    public TexterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }
    public TexterView(Context context) {
        super(context);
        setup();
    }
    private void setup() {
        paintFont = new Paint();
        paintFont.setAntiAlias(true);
        paintFont.setColor(Color.WHITE);
        paintFont.setStyle(Paint.Style.FILL);
        paintFont.setTextSize(AQUtility.dip2pixel(getContext(), 19));

        paintTextFilled = new Paint();
        paintTextFilled.setAntiAlias(true);
        paintTextFilled.setColor(Color.BLACK);
        // Alpha 170 of 255 makes the backdrop semi-transparent, so the sketch stays visible
        // beneath the label.
        paintTextFilled.setAlpha(170);
        paintTextFilled.setStyle(Paint.Style.FILL_AND_STROKE);

        paintTextFilledActive = new Paint();
        paintTextFilledActive.setAntiAlias(true);
        paintTextFilledActive.setColor(Color.RED);
        paintTextFilledActive.setAlpha(170);
        paintTextFilledActive.setStyle(Paint.Style.FILL_AND_STROKE);

        mode = Mode.NORMAL;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for(Text text : texts) {
            drawText(text, canvas);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean didHandle = true;
        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN : {
                // x and y denote the location in the view
                final float x = ev.getX();
                final float y = ev.getY();

                // Every gesture starts in NORMAL; a hit only remembers the label here, and whether
                // it becomes an edit or a drag is decided later.
                mode = Mode.NORMAL;
                Text pText = findTextByCoordinate(x, y);
                actionDownTime = System.currentTimeMillis();

                if(pText == null) {
                    didHandle = super.onTouchEvent(ev);
                } else {
                    // Returning true for a hit keeps the following ACTION_MOVE and ACTION_UP
                    // events coming to this view.
                    activeText = pText;
                }
                break;
            }
            case MotionEvent.ACTION_UP : {
                // The end of a drag (or its cancel, below) is where a moved position is written
                // back to the record.
                if(mode == Mode.EDIT_POINT && activeText != null) {
                    activeText.updateRecord(getContext());
                    activeText = null;
                    mode = Mode.NORMAL;
                }
                else if(mode == Mode.NORMAL && activeText != null && findTextByCoordinate(ev.getX(), ev.getY()) != null &&
                        activeText._id == findTextByCoordinate(ev.getX(), ev.getY())._id) {
                    editText(activeText);
                    invalidate();
                }
                else {
                    // A lift anywhere else drops the selection and passes the event on.
                    activeText = null;
                    mode = Mode.NORMAL;
                    didHandle = super.onTouchEvent(ev);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE : {
                final float x = ev.getX();
                final float y = ev.getY();

                // A drag starts only when more than 100 ms have passed since ACTION_DOWN and the
                // finger is over a label at that moment. Earlier moves go to the superclass, so a
                // quick wiggle still ends as a tap on ACTION_UP.
                if(mode == Mode.NORMAL && System.currentTimeMillis()-actionDownTime > 100) {
                    Text pText = findTextByCoordinate(x, y);
                    if(pText == null) {
                        didHandle = super.onTouchEvent(ev);
                    } else {
                        mode = Mode.EDIT_POINT;
                        // The undo action is built before the position changes below, while pText
                        // still holds the place where the drag began.
                        UndoManager.add(new UndoActionMoveText(getContext(), sketch._id, pText));
                        JQuery.d("MOVING: " + pText._id);
                        activeText = pText;
                        // The position is the label's centre (see drawText), so the label jumps to
                        // sit centred under the finger.
                        activeText.positionX = (int)x;
                        activeText.positionY = (int)y;

                        invalidate();
                    }
                }
                else if(mode == Mode.EDIT_POINT && activeText != null) {
                    activeText.positionX = (int)x;
                    activeText.positionY = (int)y;

                    invalidate();
                }
                else {
                    didHandle = super.onTouchEvent(ev);
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL : {
                // A cancelled drag keeps the position reached so far, as ACTION_UP does.
                if(mode == Mode.EDIT_POINT && activeText != null) {
                    activeText.updateRecord(getContext());
                }
                activeText = null;
                mode = Mode.NORMAL;
                invalidate();
                didHandle = super.onTouchEvent(ev);
                break;
            }
            default :
                didHandle = super.onTouchEvent(ev);
        }
        return didHandle;
    }
    /**
     * Opens a three-line dialog prefilled with the label text, with the cursor at its end. Done
     * stores the edited text through updateRecord; Delete records an undo action before
     * deleteRecord. Neither button changes the texts list itself.
     */
    private void editText(final Text activeText) {
        final EditText edit = new EditText(getContext());
        edit.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit.setMinLines(3);
        edit.setGravity(Gravity.TOP);
        edit.setLines(3);
        edit.setText(activeText.text);
        edit.setSelection(activeText.text.length());
        new AlertDialog.Builder(getContext())
        .setTitle("Edit text").setView(edit)
        .setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activeText.text = edit.getText().toString();
                activeText.updateRecord(getContext());
            }})
        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UndoManager.add(new UndoActionDeleteText(getContext(), sketch._id, activeText));
                activeText.deleteRecord(getContext());
            }})
        .show();
    }
    /**
     * Returns the first label in list order whose box, laid out exactly as in drawText, contains
     * the point, or null if none does; where labels overlap, the earlier one wins.
     */
    private Text findTextByCoordinate(float x, float y) {
        for(Text text : texts) {
            TextRect tr = new TextRect(paintFont);
            // The layout gets the distance from the label's position to the view's right and
            // bottom edges, along with the position itself.
            RectF rect = tr.prepare(text.text, getWidth()-text.positionX, getHeight()-text.positionY, text.positionX, text.positionY);
            if(rect.contains(x, y)) return text;
        }
        return null;
    }

    public void setSketch(Sketch sketch) {
        this.sketch = sketch;
    }
    public void drawText(Text text, Canvas canvas) {

        TextRect tr = new TextRect(paintFont);
        RectF rect = tr.prepare(text.text, getWidth()-text.positionX, getHeight()-text.positionY, text.positionX, text.positionY);

        // The active label gets the red backdrop and all others the black one.
        if(activeText != null && text._id == activeText._id) {
            canvas.drawRoundRect(rect, 4, 4, paintTextFilledActive);
        } else {
            canvas.drawRoundRect(rect, 4, 4, paintTextFilled);
        }

        // Starting from the position minus half the box size centres the text on positionX,
        // positionY.
        tr.draw(canvas, text.positionX - rect.width()/2, text.positionY - rect.height()/2);
    }
    /**
     * Replaces all labels with the cursor's rows from its current position onward, then restacks
     * the centre column; the cursor is not closed here.
     */
    public void addData(Cursor data) {
        synchronized (SYNC) {
            texts.clear();
            while(data.moveToNext()) {
                texts.add(new Text(data));
            }

            JQuery.e("texts size: " + texts.size());

            handleTextCollision();
        }
    }
    /**
     * Labels whose positionX equals the exact horizontal centre, where addMeasure places new ones,
     * are sorted by Text's own ordering and stacked upward: the first goes to centre minus 30 dip,
     * and each next one goes 30 dip higher. For example, with a 1000 px tall view and 30 dip = 60
     * px, they land at 440, 380, … 20; the ninth would reach -40 and is deleted instead. Only
     * labels whose y actually changes are written back.
     */
    public void handleTextCollision() {
        int x = getWidth()/2;
        int y = getHeight()/2;

        synchronized (SYNC) {
            ArrayList<Text> array = new ArrayList<Text>();

            for(Text c : texts) {
                // This is exact equality, so a label dragged even one pixel off the centre leaves
                // the stack.
                if(c.positionX == x) {
                    array.add(c);
                }
            }

            Collections.sort(array);

            for(int i=0; i<array.size(); i++) {
                Text t = array.get(i);

                y = y - AQUtility.dip2pixel(getContext(), 30);
                if(y <= 0) {
                    t.deleteRecord(getContext());
                } else {
                    if(t.positionY != y) {
                        t.positionY = y;
                        t.updateRecord(getContext());
                    }
                }

            }

        }
        invalidate();
    }
    /**
     * Builds a centre-placed label from a measurement: the distance followed by its unit if the
     * distance is non-empty, otherwise the angle followed by its unit, otherwise nothing. The
     * record is added first, then the label is made active and pushed to undo, and the centre
     * column is restacked so the label doesn't cover earlier ones.
     */
    public void addMeasure(DistoMeasurement dm, Sketch sketch) {
        JQuery.i("", "SETTING MEASURE: " + dm.m_Distance + " - " + dm.m_Angle);

        String s = null;
        if(!dm.m_Distance.equals("")) {
            s = dm.m_Distance + dm.m_DistanceUnit;
        } else if(!dm.m_Angle.equals("")) {
            s = dm.m_Angle + dm.m_AngleUnit;
        }

        if(s != null) {
            Text text = new Text();
            text.positionX = getWidth()/2;
            text.positionY = getHeight()/2;
            text.sketchId = sketch._id;
            text.text = s;
            text.addRecord(getContext());

            this.activeText = text;

            UndoManager.add(new UndoActionCreateText(getContext(), sketch._id, text));
            handleTextCollision();
        }
    }
}
