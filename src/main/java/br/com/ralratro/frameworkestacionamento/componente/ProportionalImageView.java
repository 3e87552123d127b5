/*
 * Image view that sizes itself to its drawable's aspect ratio. By default it keeps the width it is
 * given and derives the height; with the fixed_height XML attribute it keeps the height and
 * derives the width.
 */
package br.com.ralratro.frameworkestacionamento.componente;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import br.com.ralratro.frameworknepos.R;

public class ProportionalImageView extends AppCompatImageView {
    /**
     * Set from XML only through the attribute constructors; the Context-only constructor leaves it
     * false.
     */
    public boolean fixedHeight = false;

    public ProportionalImageView(Context context) {
        super(context);
    }

    public ProportionalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProportionalImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProportionalImageView);
        fixedHeight = a.getBoolean(R.styleable.ProportionalImageView_fixed_height, false);
        a.recycle();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Example: width 300 and a 200x100 drawable give a height of 300*100/200 = 150, with
        // integer division truncating. An intrinsic dimension of 0 throws ArithmeticException,
        // which falls back to standard measuring.
        if(d != null) {
            try {
                int newWidth, newHeight;
                if(fixedHeight) {
                    newHeight = MeasureSpec.getSize(heightMeasureSpec);
                    newWidth = newHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
                } else {
                    newWidth = MeasureSpec.getSize(widthMeasureSpec);
                    newHeight = newWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
                }
                setMeasuredDimension(newWidth, newHeight);
            } catch(ArithmeticException e) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
