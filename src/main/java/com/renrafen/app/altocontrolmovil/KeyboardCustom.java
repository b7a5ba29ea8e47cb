/*
 * Provides an on-screen numeric keypad that floats in a PopupWindow over the current screen and
 * edits whichever EditText was last handed to it. ubicarTeclado, or MostrarTecladoPersonalizado,
 * which passes no container, stores the target in the static editTextKeyboard. It then builds a
 * four-row grid of digit, point, backspace, Enter, cursor and close keys. Only when no keypad is
 * already open does it wire their handlers and post the popup to the main thread. The static
 * mPopup is the single shared keypad, and the close key and CerrarTecladoPersonalizado dismiss it
 * and reset it to null so the next call builds a new one. The Activity part shows a separate
 * draggable demo popup, and both drag handlers share the static mCurrentX and mCurrentY offsets.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * As an Activity it hosts a draggable demo popup and routes tagged number buttons to another
 * screen's field; the static methods below need no instance and drive the shared keypad.
 */
public class KeyboardCustom  extends Activity  implements View.OnClickListener {
    /**
     * Field that every keypad handler edits, read at click time rather than captured, so a later
     * ubicarTeclado call retargets an open keypad; null makes all edit keys do nothing.
     */
    static EditText editTextKeyboard;
    /**
     * The one shared keypad popup; null means no keypad is open and the next ubicarTeclado call
     * builds and shows one.
     */
    static PopupWindow mPopup = null;
    /**
     * Current popup offset used by both drag handlers; a drag adds the finger's movement to it and
     * passes the result to PopupWindow.update.
     */
    public static int mCurrentX;
    public static int mCurrentY;
    /**
     * Keeps this activity's own demo popup so onDestroy can dismiss it.
     */
    private PopupWindow mLocalPopup;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // initViews looks up its keys in this layout, so it has to run before setContentView swaps
        // the layout out below.
        setContentView(R.layout.custom_keyboard);
        initViews();

        // The inflated layout is then replaced by an empty view whose only role is to anchor the
        // popup.
        final View rootView = new View(this);
        setContentView(rootView);

        final TextView tv = new TextView(this);
        tv.setBackgroundColor(0xffeeeeee);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(24);
        tv.setText("click me\nthen drag me");
        tv.setPadding(8, 8, 8, 8);

        // This local mPopup hides the static field of the same name, so the demo popup is separate
        // from the keypad and CerrarTecladoPersonalizado never touches it.
        final PopupWindow mPopup = new PopupWindow(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLocalPopup = mPopup;

        View.OnTouchListener mOnTouchListener =
                new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // On press, remember how far the popup offset is from the finger's
                                // raw screen position. Example: offset 100 with the finger at 300
                                // gives mDx -200.
                                mDx = mCurrentX - event.getRawX();
                                mDy = mCurrentY - event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // On move, keep that gap: with mDx -200 and the finger at 350 the
                                // new offset is 150, so the popup moves 50 pixels along with the
                                // finger.
                                mCurrentX = (int) (event.getRawX() + mDx );
                                mCurrentY = (int)(event.getRawY() + mDy);
                                // Width and height of -1 tell update to keep the popup's current
                                // size.
                                mPopup.update(mCurrentX, mCurrentY, -1, -1);
                                break;
                        }
                        // Consuming the press is what keeps the following move events coming to
                        // this listener.
                        return true;
                    }
                    private double mDx, mDy;
                };
        tv.setOnTouchListener(mOnTouchListener);
        // showAtLocation needs an anchor attached to a window, so the call is deferred with post
        // until rootView has been attached.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                mPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);
            }
        });

    }


    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the popup window from outliving the activity.
        if (mLocalPopup != null) {
            mLocalPopup.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Only keys 0 and 1 of the layout get this activity as their click listener.
     */
    private void initViews(){
        View cero =  findViewById(R.id.t9_key_0);
        cero.setOnClickListener(this);
        View uno =   findViewById(R.id.t9_key_1);
        uno.setOnClickListener(this);



    }

    @Override
    public void onClick(View v) {

        // Views tagged number_button append their own label to the shared article field of
        // DocumentoVentaCaja_Fragment and stop there; the view must be a TextView for the cast to
        // succeed.
        if (v.getTag() != null) {
            if ("number_button".equals(v.getTag())) {
                DocumentoVentaCaja_Fragment.txtArticulos.append(((TextView) v).getText()); //append tag value
                return;
            }
        }

        switch (v.getId()) {

        }
    }




    /**
     * Shows the keypad with no container, so where it appears depends on the posicionTeclado
     * branch in ubicarTeclado.
     */
    public static void MostrarTecladoPersonalizado(View control) {
        ubicarTeclado(control,null);
    }
    /**
     * Sets the target field, builds the keypad views and, if no keypad is open, wires the handlers
     * and posts the show; contenedor is used only to place the popup when posicionTeclado is true.
     */
    public static void ubicarTeclado(View control, final View contenedor){
        // Clear the previous target first, so a control that is not an EditText leaves the keys
        // with nothing to edit.
        editTextKeyboard=null;
        if(control instanceof EditText) {
            editTextKeyboard = (EditText) control;
        } else if (control instanceof   AutoCompleteTextView) {
            AutoCompleteTextView autoComplete = (AutoCompleteTextView) control;
        }


        TableLayout tablaKeyboard;
        TableRow rowKeyboard1, rowKeyboard2, rowKeyboard3, rowKeyboard4;
        // Every keypad view is created with MainScreen.ventanaActual as its context, which must be
        // set before this call.
        tablaKeyboard =             new TableLayout(MainScreen.ventanaActual);
        rowKeyboard1 =              new TableRow(MainScreen.ventanaActual);
        rowKeyboard2 =              new TableRow(MainScreen.ventanaActual);
        rowKeyboard3 =              new TableRow(MainScreen.ventanaActual);
        rowKeyboard4 =              new TableRow(MainScreen.ventanaActual);

        // The control also serves as the anchor view for showAtLocation in the centered case.
        View rootView = control;

        TextView tituloKeyboard, punto,uno,dos,tres,cuatro,cinco,seis,siete,ocho,nueve,cero;
        ImageView  borrar, ok, izquierda,derecha,enter;
        LinearLayout contenedorBorrar, contenedorOk, contenedorIzquierda, contenedorDerecha,contenedorEnter;

        tituloKeyboard =    new TextView(MainScreen.ventanaActual);

        punto =             new TextView(MainScreen.ventanaActual);
        ok =                new ImageView(MainScreen.ventanaActual);
        contenedorOk =      new LinearLayout(MainScreen.ventanaActual);
        uno =               new TextView(MainScreen.ventanaActual);
        dos =               new TextView(MainScreen.ventanaActual);
        tres =              new TextView(MainScreen.ventanaActual);
        cuatro =            new TextView(MainScreen.ventanaActual);
        cinco =             new TextView(MainScreen.ventanaActual);
        seis =              new TextView(MainScreen.ventanaActual);
        siete =             new TextView(MainScreen.ventanaActual);
        ocho =              new TextView(MainScreen.ventanaActual);
        nueve =             new TextView(MainScreen.ventanaActual);
        cero =              new TextView(MainScreen.ventanaActual);
        borrar =            new ImageView(MainScreen.ventanaActual);
        contenedorBorrar =  new LinearLayout(MainScreen.ventanaActual);
        izquierda =         new ImageView(MainScreen.ventanaActual);
        contenedorIzquierda =           new LinearLayout(MainScreen.ventanaActual);
        derecha =           new ImageView(MainScreen.ventanaActual);
        contenedorDerecha = new LinearLayout(MainScreen.ventanaActual);
        enter =             new ImageView(MainScreen.ventanaActual);
        contenedorEnter =   new LinearLayout(MainScreen.ventanaActual);





        tablaKeyboard.setBackgroundColor(Color.parseColor("#B3ebeff0"));

         tablaKeyboard.setPadding(45,28,45,30);



        // With posicionTeclado false the keypad can be dragged and its title reads Mover;
        // otherwise the title stays empty and drag moves are ignored.
        if(MainScreen.posicionTeclado==false){
            tituloKeyboard.setText("Mover");
        }
        tituloKeyboard.setTextSize(30);
        tituloKeyboard.setGravity(Gravity.CENTER);
        tituloKeyboard.setPadding(10,10,10,10);


        punto.setText(".");
        punto.setTextColor(Color.BLACK);

        uno.setText("1");
        uno.setTextColor(Color.BLACK);
        dos.setText("2");
        dos.setTextColor(Color.BLACK);
        tres.setText("3");
        tres.setTextColor(Color.BLACK);
        cuatro.setText("4");
        cuatro.setTextColor(Color.BLACK);
        cinco.setText("5");
        cinco.setTextColor(Color.BLACK);
        seis.setText("6");
        seis.setTextColor(Color.BLACK);
        siete.setText("7");
        siete.setTextColor(Color.BLACK);
        ocho.setText("8");
        ocho.setTextColor(Color.BLACK);
        nueve.setText("9");
        nueve.setTextColor(Color.BLACK);
        cero.setText("0");
        cero.setTextColor(Color.BLACK);
        // One LayoutParams object with 10-pixel margins is shared by all keys, so each wraps its
        // content and keeps the same gap to its neighbours.
        TableRow.LayoutParams r1Params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        r1Params.setMargins(10, 10, 10, 10);

        TableRow.LayoutParams r4Params = new TableRow.LayoutParams(85, 70);
        r4Params.setMargins(10, 10, 10, 10);


        uno.setLayoutParams(r1Params);
        dos.setLayoutParams(r1Params);
        tres.setLayoutParams(r1Params);
        cuatro.setLayoutParams(r1Params);
        cinco.setLayoutParams(r1Params);
        seis.setLayoutParams(r1Params);
        siete.setLayoutParams(r1Params);
        ocho.setLayoutParams(r1Params);
        nueve.setLayoutParams(r1Params);
        cero.setLayoutParams(r1Params);
        contenedorOk.setLayoutParams(r1Params);
        contenedorBorrar.setLayoutParams(r1Params);
        punto.setLayoutParams(r1Params);
        contenedorIzquierda.setLayoutParams(r1Params);
        contenedorDerecha.setLayoutParams(r1Params);
        contenedorEnter.setLayoutParams(r1Params);

        // All key backgrounds come from the same rounded-corner drawable and are recolored further
        // down.
        uno.setBackgroundResource(R.drawable.tags_rounded_corners);
        dos.setBackgroundResource(R.drawable.tags_rounded_corners);
        tres.setBackgroundResource(R.drawable.tags_rounded_corners);
        cuatro.setBackgroundResource(R.drawable.tags_rounded_corners);
        cinco.setBackgroundResource(R.drawable.tags_rounded_corners);
        seis.setBackgroundResource(R.drawable.tags_rounded_corners);
        siete.setBackgroundResource(R.drawable.tags_rounded_corners);
        ocho.setBackgroundResource(R.drawable.tags_rounded_corners);
        nueve.setBackgroundResource(R.drawable.tags_rounded_corners);
        cero.setBackgroundResource(R.drawable.tags_rounded_corners);
        ok.setImageResource(R.drawable.close_negro);
        contenedorOk.setBackgroundResource(R.drawable.tags_rounded_corners);
        borrar.setImageResource(R.drawable.backspace_negro3);
        contenedorBorrar.setBackgroundResource(R.drawable.tags_rounded_corners);
        punto.setBackgroundResource(R.drawable.tags_rounded_corners);
        izquierda.setImageResource(R.drawable.flecha_izquierda_negro1);
        contenedorIzquierda.setBackgroundResource(R.drawable.tags_rounded_corners);
        derecha.setImageResource(R.drawable.flecha_derecha_negro1);
        contenedorDerecha.setBackgroundResource(R.drawable.tags_rounded_corners);
        enter.setImageResource(R.drawable.enter_negro1);
        contenedorEnter.setBackgroundResource(R.drawable.tags_rounded_corners);





        uno.setGravity(Gravity.CENTER);
        dos.setGravity(Gravity.CENTER);
        tres.setGravity(Gravity.CENTER);
        cuatro.setGravity(Gravity.CENTER);
        cinco.setGravity(Gravity.CENTER);
        seis.setGravity(Gravity.CENTER);
        siete.setGravity(Gravity.CENTER);
        ocho.setGravity(Gravity.CENTER);
        nueve.setGravity(Gravity.CENTER);
        cero.setGravity(Gravity.CENTER);
        contenedorOk.setGravity(Gravity.CENTER);
        contenedorBorrar.setGravity(Gravity.CENTER);
        punto.setGravity(Gravity.CENTER);
        contenedorIzquierda.setGravity(Gravity.CENTER);
        contenedorDerecha.setGravity(Gravity.CENTER);
        contenedorEnter.setGravity(Gravity.CENTER);



        // mutate gives each key its own drawable state, so setColor on one key does not recolor
        // every view that uses tags_rounded_corners. The cast requires that resource to be a
        // GradientDrawable.
        GradientDrawable drawable1 = (GradientDrawable) uno.getBackground().mutate();
        GradientDrawable drawable2 = (GradientDrawable) dos.getBackground().mutate();
        GradientDrawable drawable3 = (GradientDrawable) tres.getBackground().mutate();
        GradientDrawable drawable4 = (GradientDrawable) cuatro.getBackground().mutate();
        GradientDrawable drawable5 = (GradientDrawable) cinco.getBackground().mutate();
        GradientDrawable drawable6 = (GradientDrawable) seis.getBackground().mutate();
        GradientDrawable drawable7 = (GradientDrawable) siete.getBackground().mutate();
        GradientDrawable drawable8 = (GradientDrawable) ocho.getBackground().mutate();
        GradientDrawable drawable9 = (GradientDrawable) nueve.getBackground().mutate();
        GradientDrawable drawable10 = (GradientDrawable) cero.getBackground().mutate();
        GradientDrawable drawable11 = (GradientDrawable) contenedorOk.getBackground().mutate();
        GradientDrawable drawable12 = (GradientDrawable) punto.getBackground().mutate();
        GradientDrawable drawable13 = (GradientDrawable) contenedorBorrar.getBackground().mutate();
        GradientDrawable drawable14 = (GradientDrawable) contenedorIzquierda.getBackground().mutate();
        GradientDrawable drawable15 = (GradientDrawable) contenedorDerecha.getBackground().mutate();
        GradientDrawable drawable16 = (GradientDrawable) contenedorEnter.getBackground().mutate();

        // Digit keys get a white fill, while the point and the function keys (close, backspace,
        // arrows, Enter) get the grey fill.
        drawable1.setColor(Color.WHITE);
        drawable2.setColor(Color.WHITE);
        drawable3.setColor(Color.WHITE);
        drawable4.setColor(Color.WHITE);
        drawable5.setColor(Color.WHITE);
        drawable6.setColor(Color.WHITE);
        drawable7.setColor(Color.WHITE);
        drawable8.setColor(Color.WHITE);
        drawable9.setColor(Color.WHITE);
        drawable10.setColor(Color.WHITE);
        drawable11.setColor(Color.parseColor("#dedede"));
        drawable12.setColor(Color.parseColor("#dedede"));
        drawable13.setColor(Color.parseColor("#dedede"));
        drawable14.setColor(Color.parseColor("#dedede"));
        drawable15.setColor(Color.parseColor("#dedede"));
        drawable16.setColor(Color.parseColor("#dedede"));




        punto.setTextSize(35);
        uno.setTextSize(35);
        dos.setTextSize(35);
        tres.setTextSize(35);
        cuatro.setTextSize(35);
        cinco.setTextSize(35);
        seis.setTextSize(35);
        siete.setTextSize(35);
        ocho.setTextSize(35);
        nueve.setTextSize(35);
        cero.setTextSize(35);

        //SE EMPIEZAN A ANEXAR LOS VIEW
        contenedorOk.addView(ok);
        // Icons sit inside LinearLayout containers so the container, with the rounded background,
        // is the key that receives clicks.
        contenedorBorrar.addView(borrar);
        contenedorIzquierda.addView(izquierda);
        contenedorDerecha.addView(derecha);
        contenedorEnter.addView(enter);

        // Rows read 1 2 3 backspace, 4 5 6 Enter, 7 8 9 point, then left arrow, 0, right arrow and
        // close, all under the title.
        rowKeyboard1.addView(uno);
        rowKeyboard1.addView(dos);
        rowKeyboard1.addView(tres);
        rowKeyboard1.addView(contenedorBorrar);

        rowKeyboard2.addView(cuatro);
        rowKeyboard2.addView(cinco);
        rowKeyboard2.addView(seis);
        rowKeyboard2.addView(contenedorEnter);

        rowKeyboard3.addView(siete);
        rowKeyboard3.addView(ocho);
        rowKeyboard3.addView(nueve);
        rowKeyboard3.addView(punto);


        rowKeyboard4.addView(contenedorIzquierda);
        rowKeyboard4.addView(cero);
        rowKeyboard4.addView(contenedorDerecha);
        rowKeyboard4.addView(contenedorOk);


        // TableLayout stacks the title and the four rows vertically.
        tablaKeyboard.addView(tituloKeyboard);
        tablaKeyboard.addView(rowKeyboard1);
        tablaKeyboard.addView(rowKeyboard2);
        tablaKeyboard.addView(rowKeyboard3);
        tablaKeyboard.addView(rowKeyboard4);


        // Everything above runs on each call, but only a call with no open keypad wires and shows
        // it. When a keypad is already open, the new views are discarded, and because the open
        // keypad reads the static field at click time, it now edits the newly set control.
        if(mPopup==null) {
            mPopup = new PopupWindow(tablaKeyboard, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Same drag math as the demo popup, except that moves take effect only while
            // posicionTeclado is false; a press still records the offset.
            View.OnTouchListener mOnTouchListener =
                new View.OnTouchListener() {


                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                mDx = mCurrentX - event.getRawX();
                                mDy = mCurrentY - event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if(!MainScreen.posicionTeclado) {
                                    mCurrentX = (int) (event.getRawX() + mDx);
                                    mCurrentY = (int) (event.getRawY() + mDy);
                                    mPopup.update(mCurrentX, mCurrentY, -1, -1);
                                }
                                break;
                        }
                        return true;
                    }

                    private double mDx, mDy;
                };
                // Close key: dismiss and null the shared popup so the next ubicarTeclado call
                // builds a fresh one.
                contenedorOk.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        if(mPopup!=null) {

                            mPopup.dismiss();
                            mPopup=null;
                        }
                    }});

                // Each digit key replaces the current selection with its character. Both selection
                // ends are clamped to 0 because they are -1 when the field has no cursor, and
                // min/max order them for a backward selection. Example: "12345" with 1..3 selected
                // and 1 pressed becomes "1145".
                uno.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if( editTextKeyboard!=null){
                        int start = Math.max( editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max( editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), "1", 0, 1);
                        // If the cursor sits at 0 after the edit, it is moved to the end of the
                        // text so later keys append instead of inserting at the front.
                        if( editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection( editTextKeyboard.getText().length());
                        }
                    }
                }});
                // Keys 2 through 9 and 0 repeat the 1 key's handler, each with its own character.
                dos.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if( editTextKeyboard!=null){
                        int start = Math.max( editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max( editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), "2", 0, 1);
                        if( editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection( editTextKeyboard.getText().length());
                        }
                    }
                }});

                tres.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(  editTextKeyboard!=null){
                        int start = Math.max(  editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max(  editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), "3", 0, 1);
                        if(  editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection(  editTextKeyboard.getText().length());
                        }
                    }
                }});
                cuatro.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(  editTextKeyboard!=null){
                        int start = Math.max(  editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max(  editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), "4", 0, 1);
                        if(  editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection(  editTextKeyboard.getText().length());
                        }
                    }
                }});
                cinco.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(  editTextKeyboard!=null){
                        int start = Math.max(  editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max(  editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), "5", 0, 1);
                        if(  editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection(  editTextKeyboard.getText().length());
                        }
                    }
                }});
                seis.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(  editTextKeyboard!=null){
                        int start = Math.max(  editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max(  editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), "6", 0, 1);
                        if(  editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection(  editTextKeyboard.getText().length());
                        }
                    }
                }});
                siete.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(  editTextKeyboard!=null){
                        int start = Math.max(  editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max(  editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), "7", 0, 1);
                        if(  editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection(  editTextKeyboard.getText().length());
                        }
                    }
                }});
                ocho.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(  editTextKeyboard!=null){
                        int start = Math.max(  editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max(  editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), "8", 0, 1);
                        if(  editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection(  editTextKeyboard.getText().length());
                        }
                    }
                }});
                nueve.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(  editTextKeyboard!=null){
                        int start = Math.max(  editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max(  editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), "9", 0, 1);
                        if(  editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection(  editTextKeyboard.getText().length());
                        }
                    }
                }});
                cero.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(  editTextKeyboard!=null){
                        int start = Math.max(  editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max(  editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), "0", 0, 1);
                        if(  editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection(  editTextKeyboard.getText().length());
                        }
                    }
                }});
                // Inserts "." exactly like the digit keys; nothing limits how many points the text
                // holds.
                punto.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(  editTextKeyboard!=null){
                        int start = Math.max(  editTextKeyboard.getSelectionStart(), 0);
                        int end = Math.max(   editTextKeyboard.getSelectionEnd(), 0);
                         editTextKeyboard.getText().replace(Math.min(start, end), Math.max(start, end), ".", 0, 1);
                        if(  editTextKeyboard.getSelectionStart()==0){
                             editTextKeyboard.setSelection(  editTextKeyboard.getText().length());
                        }
                    }
                }});
                contenedorBorrar.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if(  editTextKeyboard!=null){
                        // A missing cursor (-1) is clamped to 0, which leads either to the
                        // selection branch or to no change.
                        int start = Math.max(   editTextKeyboard.getSelectionStart(), 0);
                        // Deletes only the character before the cursor, ignoring any selection
                        // end. Example: "12345" with 2..4 selected removes index 1 and leaves
                        // "1345". When the cursor is at 0 and a selection exists, only the
                        // selected text is removed.
                        if (start > 0) {
                             editTextKeyboard.getText().delete(start-1, start);
                        }
                        else if ( editTextKeyboard.hasSelection()) {
                             editTextKeyboard.getText().delete(start, editTextKeyboard.getSelectionEnd());
                        }

                    }
                }});

                // Long press clears the whole text. Returning false leaves the press unconsumed,
                // so the normal click still follows on release; it finds an empty field and
                // deletes nothing.
                contenedorBorrar.setOnLongClickListener(new View.OnLongClickListener(){
                public boolean onLongClick(View v) {
                    if(  editTextKeyboard!=null) {
                        if (!( editTextKeyboard.getText().length()==0)){
                             editTextKeyboard.getText().clear();
                        }
                    }
                return false;
                }});

                // The left arrow reacts to touch rather than click: each touch event it receives
                // moves the cursor one place left, stopping at 0. setSelection with a single index
                // collapses any selection to a cursor.
                contenedorIzquierda.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if(  editTextKeyboard!=null) {
                        if(   editTextKeyboard.getSelectionStart() > 0) {
                             editTextKeyboard.setSelection(   editTextKeyboard.getSelectionStart()-1);
                        }
                    }
                    return false;
                }});

                // The right arrow moves the cursor one place per click, stopping at the text
                // length; with "123" the cursor goes from 2 to 3 and then stays.
                contenedorDerecha.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(  editTextKeyboard!=null) {
                        if(   editTextKeyboard.getSelectionStart() < editTextKeyboard.getText().length()) {
                             editTextKeyboard.setSelection(   editTextKeyboard.getSelectionStart()+1);
                        }
                    }
                }});

                contenedorEnter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(  editTextKeyboard!=null) {
                        // simulateKeyPress
                        KeyEvent event = new KeyEvent(
                                0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0);
                        editTextKeyboard.dispatchKeyEvent(event);
                    }
                }});

                // Dragging works by touching the keypad background; keys with their own listeners
                // take their own touches.
                tablaKeyboard.setOnTouchListener(mOnTouchListener);




                // Copies the anchor into a final local so the anonymous Runnable can capture it.
                final View rootViewAlias = rootView;
                // Posting to the main looper runs the show on the UI thread after the current
                // work, whichever thread called this method.
                Handler handlerKeyboard = new Handler(Looper.getMainLooper());
            handlerKeyboard.post(new Runnable() {

                public void run() {
                     try{
                        if(MainScreen.posicionTeclado==false)
                        {
                            // The popup is centered on screen, so the drag offsets restart at 0 to
                            // match the shown position.
                            mPopup.showAtLocation(rootViewAlias, Gravity.CENTER, 0, 0);
                             mCurrentX=0;
                            mCurrentY=0;
                        }else{
                            // Places the popup relative to the container's on-screen rectangle.
                            if(contenedor!=null) {
                                int[] location = new int[2];
                                contenedor.getLocationOnScreen(location);
                                Rect rect = new Rect();
                                rect.left = location[0];
                                rect.top = location[1];
                                rect.right = rect.left + contenedor.getWidth();
                                rect.bottom = rect.top + contenedor.getHeight();
                                View ventanaActual = contenedor;
                                // Offsets come from the rectangle's edges with integer division.
                                // Example: left 100, width 400, top 200 and height 600 give right
                                // 500 and bottom 800, so x = (100 + 250) / 2 = 175 and y = (200 +
                                // 400) / 2 = 300, measured from the top-left because of
                                // NO_GRAVITY.
                                mPopup.showAtLocation(ventanaActual, Gravity.NO_GRAVITY, (rect.left+rect.right/2)/2,(rect.top+rect.bottom/2)/2);

                            } else {
                                // Without a container nothing is shown and mPopup is reset. As a
                                // result MostrarTecladoPersonalizado shows no keypad while
                                // posicionTeclado is true, and a later call starts over.
                                mPopup=null;
                            }
                        }

                    }catch(Exception ex){ex.printStackTrace(); mPopup=null;}
                }
            });

        }
    }

    /**
     * Closes the shared keypad from anywhere. mPopup is reset to null even if dismiss throws, so
     * the next ubicarTeclado call builds a new popup.
     */
    public static void CerrarTecladoPersonalizado(){
        if(KeyboardCustom.mPopup!=null){
           try{
               KeyboardCustom.mPopup.dismiss();
           }catch (Exception ex){
               ex.printStackTrace();
           }

           KeyboardCustom.mPopup=null;
        }
    }



}
