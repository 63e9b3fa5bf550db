package net.raltenex.grl1;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

public class GRL1Activity extends Activity {
    private GRL1View view;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        //Activityタイトルバー表示除去
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    
        //GRL1View生成
        view = new GRL1View(this);
        // Keep this after requestWindowFeature, since Android rejects window features once content
        // has been set.
        setContentView(view);
        }

     //終了処理まわり　BGM停止    
    public void onStop(){
     super.onStop();
     // Pauses the music as soon as the activity is hidden; it is released only in onDestroy, so
     // the next stage start can play it again.
     if(view.bgm.isPlaying())view.bgm.pause();
     }
    public void onDestroy(){
     super.onDestroy();
     view.stopSound();
     }     
     
   }
