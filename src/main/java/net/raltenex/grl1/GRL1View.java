/*
 * Runs a small gravity puzzle game on a SurfaceView. A thread started in surfaceCreated loops over
 * the title, clear and play screens, pausing 5 ms between passes. Meanwhile onTouchEvent turns
 * each tap into a zone code, tac. In play, run draws the 10 by 10 grid in stage and the sprite at
 * px and py, then calls movecheck. movecheck applies support and gravity, one input step,
 * collisions, gold pickup, the exit, board turns and digging, and then clears tac. story and
 * gamemode together choose the screen, and the stageNinit methods reload the grid and set both.
 */
package net.raltenex.grl1;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GRL1View extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/**
	 * Field initializers run after super(context), so getContext() already returns the context
	 * here.
	 */
	MediaPlayer bgm=MediaPlayer.create(getContext(), R.raw.glrmusic1);
	MediaPlayer se=MediaPlayer.create(getContext(), R.raw.glrmusich1);
	Paint paint=new Paint();
	/**
	 * The row is pact: movecheck sets 0 for sideways steps, 1 while falling, 2 for up and down,
	 * and 4 after digging. The column is pactc, which stays 0 because every step increments it and
	 * resets it at 1.
	 */
	private Bitmap[][] image=new Bitmap[10][2];
	/**
	 * Indexed by cell value 1 to 10, so slot 0 stays empty and empty cells draw nothing.
	 */
	private Bitmap[] bmp=new Bitmap[11];
	/**
	 * Cell index is row*10 + column, with values as in the legend at the stage tables.
	 */
	private int[] stage=new int[100];
	/**
	 * Scratch buffer that receives the turned stage before it is copied back.
	 */
	private int[] idou=new int[100];
	/**
	 * Dig timer per cell: set to 30 when a brick is removed, counted down on frames with input or
	 * falling, and the brick returns at 0.
	 */
	private int[] shori=new int[100];
	private int[] idou2=new int[100];
	/**
	 * 0 is the title, 1 is play, and -1 follows an exit, when only the story screens draw.
	 */
	private int gamemode=0;
	/**
	 * 1, 3 and 5 are stages 1 to 3, 2 and 4 are the clear screens between them, and 6 or more is
	 * the all-clear screen.
	 */
	private int story=1;
	/**
	 * greturn and gend count consecutive taps on the top-left and top-right zones; px and py are
	 * the sprite's top-left corner in surface pixels.
	 */
	private int greturn=0,gend=0,px=128,py=156;
	/**
	 * Cell i is drawn at (i%10*32+nx, i/10*32+ny); for example, cell 23 is at (176, 204), where
	 * stage 1 starts.
	 */
	int nx=80,ny=140;
	int pact=0,pactc=0;
	private int vx=0,vy=0;
	private boolean pturn=true;
	private boolean pup=false,pdw=false,ple=false,pri=false,plh=false,prh=false;
	private int tx=0,ty=0;
	private boolean push=false;
	/**
	 * Size of one of the 3 by 3 touch zones; the title screen replaces these values with a third
	 * of the view size. tac is -1 when no tap is pending.
	 */
	private int txWi=480,tyHe=762,tac=-1;
	private boolean moveok=false;
	/**
	 * practice is -1 outside the tutorial; otherwise it counts frames to pick the hint.
	 */
	private int practice=-1,test=111,score=0;
	
	/**
	 * volatile so the loop sees the null written by surfaceDestroyed.
	 */
	private volatile Thread thread;
	private SurfaceHolder holder;
	/**
	 * Half turn: cell k goes to 99-k, so row r, column c lands on row 9-r, column 9-c.
	 */
	private static final int[] ue={99,98,97,96,95,94,93,92,91,90,
									89,88,87,86,85,84,83,82,81,80,
									79,78,77,76,75,74,73,72,71,70,
									69,68,67,66,65,64,63,62,61,60,
									59,58,57,56,55,54,53,52,51,50,
									49,48,47,46,45,44,43,42,41,40,
									39,38,37,36,35,34,33,32,31,30,
									29,28,27,26,25,24,23,22,21,20,
									19,18,17,16,15,14,13,12,11,10,
									9,8,7,6,5,4,3,2,1,0};
	/**
	 * Counter-clockwise quarter turn: cell 10r+c goes to 10(9-c)+r; for example, cell 1 goes to
	 * 80.
	 */
	private static final int[] hida={90,80,70,60,50,40,30,20,10,0,
									91,81,71,61,51,41,31,21,11,1,
									92,82,72,62,52,42,32,22,12,2,
									93,83,73,63,53,43,33,23,13,3,
									94,84,74,64,54,44,34,24,14,4,
									95,85,75,65,55,45,35,25,15,5,
									96,86,76,66,56,46,36,26,16,6,
									97,87,77,67,57,47,37,27,17,7,
									98,88,78,68,58,48,38,28,18,8,
									99,89,79,69,59,49,39,29,19,9};
	/**
	 * Clockwise quarter turn: cell 10r+c goes to 10c+(9-r); for example, cell 0 goes to 9 and cell
	 * 10 goes to 8.
	 */
	private static final int[] migi={9,19,29,39,49,59,69,79,89,99,
									8,18,28,38,48,58,68,78,88,98,
									7,17,27,37,47,57,67,77,87,97,
									6,16,26,36,46,56,66,76,86,96,
									5,15,25,35,45,55,65,75,85,95,
									4,14,24,34,44,54,64,74,84,94,
									3,13,23,33,43,53,63,73,83,93,
									2,12,22,32,42,52,62,72,82,92,
									1,11,21,31,41,51,61,71,81,91,
									0,10,20,30,40,50,60,70,80,90};
	private static final int[] //	0:空白 1:レンガ 2:コンクリート 3:はしご 4:バー 5:金 6:穴 7〜10:矢印(下・右・上・左)
									STAGE0={1,1,1,1,1,1,1,1,1,1,
											1,7,0,0,0,0,0,0,7,1,
											1,0,0,0,5,0,0,0,0,1,
											1,0,0,0,0,0,0,0,0,1,
											1,1,1,1,1,1,1,3,1,1,
											1,0,0,0,0,0,0,3,0,1,
											1,0,0,0,0,0,0,3,0,1,
											1,0,0,6,0,5,0,3,0,1,
											1,9,0,0,0,0,0,3,9,1,
											1,1,1,1,1,1,1,1,1,1};
	private static final int[] STAGE1={1,1,1,1,1,1,1,1,1,1,
										1,7,0,0,5,0,0,6,3,1,
										1,0,0,0,0,0,0,3,0,1,
										1,3,1,1,1,1,1,3,1,1,
										1,3,0,0,0,0,0,3,0,1,
										1,3,0,0,0,0,0,3,0,1,
										1,0,5,0,0,0,0,3,0,1,
										1,0,0,0,0,0,0,3,0,1,
										1,0,0,0,5,0,0,3,9,1,
										1,1,1,1,1,1,1,1,1,1};
	private static final int[] STAGE2={1,1,1,1,1,1,1,1,1,1,
										1,0,0,0,0,0,0,7,0,1,
										1,8,1,1,1,1,1,1,0,1,
										1,0,1,10,0,0,9,1,0,1,
										1,0,1,0,6,1,0,1,0,1,
										1,0,1,0,1,5,0,1,0,1,
										1,0,1,7,0,0,8,1,0,1,
										1,0,1,1,1,1,1,1,10,1,
										1,0,9,0,0,0,0,0,0,1,
										1,1,1,1,1,1,1,1,1,1};

	private static final int[] STAGE3={1,1,1,1,1,1,1,1,1,1,
										1,0,0,0,0,0,0,0,7,1,
										1,0,0,0,0,0,6,0,0,1,
										1,0,0,0,3,1,1,0,0,1,
										1,0,0,7,3,0,0,0,0,1,
										1,0,3,3,3,0,0,0,0,1,
										1,0,0,0,3,0,0,0,0,1,
										1,1,1,1,3,0,0,0,0,1,
										1,5,8,1,3,0,0,5,0,1,
										1,1,1,1,1,1,1,1,1,1};
	
	/**
	 * Decodes every bitmap once and preloads STAGE1, so stage holds a layout before any init runs.
	 */
	public GRL1View(Context context) {
		super(context);
		Resources r= getResources();
		image[0][0]=BitmapFactory.decodeResource(r,R.drawable.glrltati1);
		image[0][1]=BitmapFactory.decodeResource(r,R.drawable.glrltati3);
		image[1][0]=BitmapFactory.decodeResource(r,R.drawable.glrdown1);
		image[2][0]=BitmapFactory.decodeResource(r,R.drawable.glrue1);
		image[2][1]=BitmapFactory.decodeResource(r,R.drawable.glrue1);
		image[3][0]=BitmapFactory.decodeResource(r,R.drawable.glrlbar1);
		image[3][1]=BitmapFactory.decodeResource(r,R.drawable.glrlbar2);
		image[4][0]=BitmapFactory.decodeResource(r,R.drawable.glrlhori2);
		backgroundImage=BitmapFactory.decodeResource(r,R.drawable.glrbackgraund5);
		stageClearImage=BitmapFactory.decodeResource(r,R.drawable.glrstagecleare);
		allClearImage=BitmapFactory.decodeResource(r,R.drawable.glrallcleare);
		titleImage=BitmapFactory.decodeResource(r,R.drawable.glrhaikei1);
		bmp[1]=BitmapFactory.decodeResource(r,R.drawable.glrrenga);
		bmp[2]=BitmapFactory.decodeResource(r,R.drawable.glrkonkuri);
		bmp[3]=BitmapFactory.decodeResource(r,R.drawable.glrhasigo);
		bmp[4]=BitmapFactory.decodeResource(r,R.drawable.glrbar);
		bmp[5]=BitmapFactory.decodeResource(r,R.drawable.glrkin);
		bmp[6]=BitmapFactory.decodeResource(r,R.drawable.glrana);
		bmp[7]=BitmapFactory.decodeResource(r,R.drawable.glryajisita);
		bmp[8]=BitmapFactory.decodeResource(r,R.drawable.glryajimigi);
		bmp[9]=BitmapFactory.decodeResource(r,R.drawable.glryajiue);
		bmp[10]=BitmapFactory.decodeResource(r,R.drawable.glryajihidari);
		holder=getHolder();
		holder.addCallback(this);
		// The drawing surface is 480 by 762 pixels and scaled to the view, while taps arrive in
		// view pixels, so the zones are measured from getWidth and getHeight.
		holder.setFixedSize(480,762);
		for(int i=0;i<STAGE1.length;i++) {stage[i]=STAGE1[i];shori[i]=0;}
	}
	/**
	 * Each new surface starts a fresh loop, which surfaceDestroyed ends.
	 */
	public void surfaceCreated(SurfaceHolder holder){
		thread =new Thread(this);
		thread.start();
	}
	public void surfaceChanged(SurfaceHolder holder,int format,int w,int h){}

	public void surfaceDestroyed(SurfaceHolder holder){
		// Clearing the field ends the loop in run at its next check. The surface stays valid until
		// this returns, so wait for the loop to end rather than let it draw on a surface that is gone.
		Thread loop=thread;
		thread=null;
		try{loop.join();}catch(InterruptedException e){}
	}
	/**
	 * Only ACTION_DOWN is read, so one tap sets one tac. Zones follow a numeric keypad: top row 7
	 * 8 9, middle 4 5 6, bottom 1 2 3. A tap exactly at y = tyHe or 2*tyHe matches no branch and
	 * leaves tac as it was.
	 */
	public synchronized boolean onTouchEvent(MotionEvent event){
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				tx=(int)event.getX();
				ty=(int)event.getY();
				push=true;
				if(ty<tyHe){
					if(tx<txWi){
						tac=7;
					}else if(tx<txWi*2){
						tac=8;
					}else{
						tac=9;
					}
				}else if(ty>tyHe && ty<tyHe*2){
					if(tx<txWi){
						tac=4;
					}else if(tx<txWi*2){
						tac=5;
					}else{
						tac=6;
					}
				}else if(ty>tyHe*2){
					if(tx<txWi){
						tac=1;
					}else if(tx<txWi*2){
						tac=2;
					}else{
						tac=3;
					}
				}
				// run acts once a count reaches 5, and a tap in any other zone clears both counts.
				switch(tac){
					case 7:
						greturn++;gend=0;
						break;
					case 9:
						gend++;greturn=0;
						break;
					default:
						greturn=0;
						gend=0;
						break;
				}
				break;
		}
		return super.onTouchEvent(event);
	}
	public void run(){
		int i;
		paint.setColor(Color.rgb(0,0,255));
		// Each pass draws whichever screens match gamemode and story, so a clear screen draws
		// while gamemode is -1.
		while(thread !=null){
			if(gamemode==0){
				txWi=getWidth()/3;
				tyHe=getHeight()/3;
				score=0;
				Canvas canvas=holder.lockCanvas();
				canvas.drawBitmap(titleImage,0,0,null);
				holder.unlockCanvasAndPost(canvas);
				// A center tap starts stage 1 and a bottom-middle tap starts the tutorial; both
				// set gamemode to 1, so movecheck runs in this same pass and consumes tac.
				if(tac==5){
					stage1init();
				}
				if(tac==2){
					stage0init();
				}
			}
			// movecheck sets story to 2 or 4 at the exit, and a center tap here loads the next
			// stage.
			if(story==2){
				Canvas canvas=holder.lockCanvas();
				canvas.drawBitmap(stageClearImage,0,0,null);
				holder.unlockCanvasAndPost(canvas);
				if(tac==5){
					stage2init();
				}
			}
			if(story==4){
				Canvas canvas=holder.lockCanvas();
				canvas.drawBitmap(stageClearImage,0,0,null);
				holder.unlockCanvasAndPost(canvas);
				if(tac==5){
					stage3init();
				}
			}
			if(story>=6){
				Canvas canvas=holder.lockCanvas();
				canvas.drawBitmap(allClearImage,0,0,null);
				paint.setColor(Color.rgb(255,0,255));
				paint.setTextSize(32);
				// score counts the frames with a tap or a fall, and the title screen resets it to
				// 0.
				canvas.drawText("クリアスコア  "+score,50,300,paint);
				holder.unlockCanvasAndPost(canvas);
				if(tac==5){
					// No movecheck runs on this screen, so tac is cleared here; otherwise the same
					// center tap would start stage 1 on the next pass.
					story=1;gamemode=0;tac=-1;
				}
			}
			if(gamemode==1){
				Canvas canvas=holder.lockCanvas();
				canvas.drawBitmap(backgroundImage,0,0,null);
				for(i=0;i<stage.length;i++) {
					switch(stage[i]){
						case 1:
							canvas.drawBitmap(bmp[1],i%10*32+nx,i/10*32+ny,null);
							break;
						case 2:
							canvas.drawBitmap(bmp[2],i%10*32+nx,i/10*32+ny,null);
							break;
						case 3:
							canvas.drawBitmap(bmp[3],i%10*32+nx,i/10*32+ny,null);
							break;
						case 4:
							canvas.drawBitmap(bmp[4],i%10*32+nx,i/10*32+ny,null);
							break;
						case 5:
							canvas.drawBitmap(bmp[5],i%10*32+nx,i/10*32+ny,null);
							break;
						case 6:
							canvas.drawBitmap(bmp[6],i%10*32+nx,i/10*32+ny,null);
							break;
						case 7:
							canvas.drawBitmap(bmp[7],i%10*32+nx,i/10*32+ny,null);
							break;
						case 8:
							canvas.drawBitmap(bmp[8],i%10*32+nx,i/10*32+ny,null);
							break;
						case 9:
							canvas.drawBitmap(bmp[9],i%10*32+nx,i/10*32+ny,null);
							break;
						case 10:
							canvas.drawBitmap(bmp[10],i%10*32+nx,i/10*32+ny,null);
							break;
					}
				}
				if(pturn){
					canvas.drawBitmap(image[pact][pactc],px,py,null);
				}else{
					// When the sprite faces right, its frame is mirrored into a new 32 by 32
					// bitmap on every frame.
					matrix=new Matrix();
					matrix.preScale(-1.0f,1.0f);
					imageturn=Bitmap.createBitmap(image[pact][pactc],0,0,32,32,matrix,true);
					canvas.drawBitmap(imageturn,px,py,null);
				}
				paint.setTextSize(28);paint.setColor(Color.rgb(255,255,255));
				canvas.drawText("SCORE "+score,100,50,paint);
				if(practice>=0){
					// Each hint shows for 50 frames; at 350 the counter returns to 0 and the hints
					// repeat.
					practice++;
					switch(practice/50){
						case 0:
							canvas.drawText("背景の赤矢印をタッチして移動",30,492,paint);
							break;
						case 1:
							canvas.drawText("左掘や右掘をタッチして",30,492,paint);
							canvas.drawText("レンガを掘る",30,524,paint);
							break;
						case 2:
							canvas.drawText("金色の山を全て取り、",30,492,paint);
							canvas.drawText("穴に入ればクリア",30,524,paint);
							break;
						case 3:
							canvas.drawText("矢印に触ると",30,492,paint);
							canvas.drawText("重力方向が変わります",30,524,paint);
							break;
						case 4:
							canvas.drawText("戻りを数回タッチすると、",30,492,paint);
							canvas.drawText("ステージの初めに戻ります",30,524,paint);
							break;
						case 5:
							canvas.drawText("タイトルを数回タッチすると、",30,492,paint);
							canvas.drawText("タイトルに戻れます",30,524,paint);
							break;
						case 6:
							canvas.drawText("真ん中の待をタッチすると、",30,492,paint);
							canvas.drawText("掘ったレンガが戻るの待ちます",30,524,paint);
							break;
						case 7:
							practice=0;
							break;
					}
				}
				if(gamemode==10){
					paint.setTextSize(50);
					canvas.drawText("ゲームオーバー",10,400,paint);
				}
				holder.unlockCanvasAndPost(canvas);
				// Drawing comes before the step, so each frame shows the state before its own
				// move.
				movecheck();
			}
			if(greturn>=5){
				greturn=0;
				switch(story){
					case 1:
						// Practice is story 1 too, so its restart goes back to the practice stage.
						if(practice>=0){stage0init();}else{stage1init();}break;
					case 3:
						stage2init();break;
					case 5:
						stage3init();break;
				}
			}
			// Returns to the title, ending the current stage.
			if(gend>=5){gamemode=0;story=1;}
			try{
				Thread.sleep(5);
			}catch(Exception e){}
		}
	}
	/**
	 * Positions change in half tiles of 16, so the tile effects below, which need px and py equal
	 * to a cell origin, fire only when the sprite is aligned to a whole tile. The method shares
	 * the view's lock with onTouchEvent, so a tap cannot change tac in the middle of a step.
	 */
	private synchronized void movecheck(){
		moveok=false;
		int i=0;
		for(i=0;i<stage.length;i++){
			if(stage[i]!=0){
				// 428 is ny + 9*32, the bottom row, which counts as floor.
				if(py==428){
					moveok=true;
				}
				// A top corner inside a ladder, or inside a bar whose top equals py, holds the
				// sprite; only a ladder allows climbing.
				if(hitPointRect(px,py,i%10*32+nx,i/10*32+ny,i%10*32+nx+31,i/10*32+ny+31)
						&&(stage[i]==3||stage[i]==4&&py==i/10*32+ny)){
					moveok=true;
					if(stage[i]==3)pup=true;
				}
				if(hitPointRect(px+31,py,i%10*32+nx,i/10*32+ny,i%10*32+nx+31,i/10*32+ny+31)
						&&(stage[i]==3||stage[i]==4&&py==i/10*32+ny)){
					moveok=true;
					if(stage[i]==3)pup=true;
				}
				if(hitPointRect(px,py+31,i%10*32+nx,i/10*32+ny,i%10*32+nx+31,i/10*32+ny+31)
						&&(stage[i]==3)){
					moveok=true;pup=true;
				}
				if(hitPointRect(px+31,py+31,i%10*32+nx,i/10*32+ny,i%10*32+nx+31,i/10*32+ny+31)
						&&(stage[i]==3)){
					moveok=true;pup=true;
				}
	
				// Points 16 below the feet, half a tile down, find brick, concrete or ladder to
				// stand on.
				if(hitPointRect(px,py+31+16,i%10*32+nx,i/10*32+ny,i%10*32+nx+31,i/10*32+ny+31)
						&&(stage[i]==1||stage[i]==2||stage[i]==3)){
					moveok=true;
				}
				if(hitPointRect(px+31,py+31+16,i%10*32+nx,i/10*32+ny,i%10*32+nx+31,i/10*32+ny+31)
						&&(stage[i]==1||stage[i]==2||stage[i]==3)){
					moveok=true;
				}
			}
		}
		// Without support the sprite falls 16, and tac becomes 10, which no case handles, so the
		// tap is dropped. Because tac is not -1, falling still advances score and the dig timers.
		if(!moveok){
			vy=16;tac=10;pact=1;
		}
		//正常重力
		if(push&&moveok){
			switch(tac){
				case 2:
					vy=16;pact=2;pactc++;if(pactc>=1)pactc=0;
					break;
				case 4:
					vx=-16;pact=0;pactc++;if(pactc>=1)pactc=0;pturn=true;
					break;
				case 6:
					vx=16;pact=0;pactc++;if(pactc>=1)pactc=0;pturn=false;
					break;
				case 8:
					// Only vy depends on pup; the frame still changes when the sprite is off a
					// ladder.
					if(pup)vy=-16;pact=2;pactc++;if(pactc>=1)pactc=0;
					break;
			}
		}
		// Move first, then undo the step if it leaves the grid or overlaps brick or concrete. The
		// bounds run from nx and ny to 368 and 428, 9 tiles of 32 further on.
		px+=vx;py+=vy;
		if(px<nx||368<px){px-=vx;}
		if(py<ny||428<py){py-=vy;}
		// Any corner of the 31-pixel box inside a brick or concrete tile undoes both axes.
		for(i=0;i<stage.length;i++) {
			if(hitRectRect(px,py,31,31,i%10*32+nx,i/10*32+ny,i%10*32+nx+31,i/10*32+ny+31)
				&&(stage[i]==1||stage[i]==2)){
				px-=vx;py-=vy;
				break;
			}
		}
		for(i=0;i<stage.length;i++) {
			// Gold is taken only when the sprite sits exactly on its cell.
			if(px==i%10*32+nx&&py==i/10*32+ny&&stage[i]==5){
				stage[i]=0;
			}
		}
		int kin=0;
		for(i=0;i<stage.length;i++) {
			if(stage[i]==5) {kin++;}
		}
		for(i=0;i<stage.length;i++) {
			// The hole ends the stage only when kin is 0; gamemode -1 leaves play, and the
			// tutorial returns to the title instead.
			if(px==i%10*32+nx&&py==i/10*32+ny&&stage[i]==6&&kin==0){
				story++;
				gamemode=-1;
				if(practice>=0){story=1;gamemode=0;practice=-1;}
			}
		}
		// Stepping exactly onto a right, up or left arrow turns the board so that the arrow points
		// down. Cells and dig timers move through migi, ue or hida, arrow codes take their turned
		// direction and the sprite moves with its cell. The touched arrow always becomes 7, which
		// has no branch, so the turn does not repeat on the next frame.
		for(i=0;i<stage.length;i++) {
			if(px==i%10*32+nx&&py==i/10*32+ny&&stage[i]==8) {
				int k;
				for(k=0;k<stage.length;k++){
					// Writing at the destination in idou and copying back keeps unread cells from
					// being overwritten.
					idou[migi[k]]=stage[k];
					idou2[migi[k]]=shori[k];
				}
				for(k=0;k<stage.length;k++){
					stage[k]=idou[k];
					shori[k]=idou2[k];
					switch(stage[k]){
						// In the clockwise turn, down becomes left, right becomes down, up becomes
						// right and left becomes up.
						case 7:stage[k]=10;break;
						case 8:stage[k]=7;break;
						case 9:stage[k]=8;break;
						case 10:stage[k]=9;break;
					}
				}
				px=migi[i]%10*32+nx;
				py=migi[i]/10*32+ny;
				break;
			}else if(px==i%10*32+nx&&py==i/10*32+ny&&stage[i]==9) {
				int k;
				for(k=0;k<stage.length;k++){
					idou[ue[k]]=stage[k];
					idou2[ue[k]]=shori[k];
				}
				for(k=0;k<stage.length;k++){
					stage[k]=idou[k];
					shori[k]=idou2[k];
					switch(stage[k]){
						// A half turn swaps down with up and right with left.
						case 7:stage[k]=9;break;
						case 8:stage[k]=10;break;
						case 9:stage[k]=7;break;
						case 10:stage[k]=8;break;
					}
				}
				px=ue[i]%10*32+nx;
				py=ue[i]/10*32+ny;
				break;
			}else if(px==i%10*32+nx&&py==i/10*32+ny&&stage[i]==10) {
				int k;
				for(k=0;k<stage.length;k++){
					idou[hida[k]]=stage[k];
					idou2[hida[k]]=shori[k];
				}
				for(k=0;k<stage.length;k++){
					stage[k]=idou[k];
					shori[k]=idou2[k];
					switch(stage[k]){
						// In the counter-clockwise turn, down becomes right, right becomes up, up
						// becomes left and left becomes down.
						case 7:stage[k]=8;break;
						case 8:stage[k]=9;break;
						case 9:stage[k]=10;break;
						case 10:stage[k]=7;break;
					}
				}
				px=hida[i]%10*32+nx;
				py=hida[i]/10*32+ny;
				break;
			}
		}
		// Digging needs the side cell empty and a brick diagonally below it. The side cell's index
		// is 10 lower than the brick's, so the loop sets h before it reaches the brick; only
		// brick, 1, can be dug.
		boolean h=false;
		if(tac==3){
			for(i=0;i<stage.length;i++) {
				if(px+32==i%10*32+nx&&py==i/10*32+ny&&stage[i]==0){h=true;}
				if(px+32==i%10*32+nx&&py+32==i/10*32+ny&&stage[i]==1&&h){
					stage[i]=0;shori[i]=30;
					pact=4;pactc=0;pturn=false;
					se.seekTo(0);se.start();
				}
			}
		}
		// The same as the right dig, for zone 1 and facing left.
		if(tac==1) {
			h=false;
			for (i = 0; i < stage.length; i++) {
				if (px - 32 == i % 10 * 32 + nx && py == i / 10 * 32 + ny && stage[i] == 0) {
					h = true;
				}
				if (px - 32 == i % 10 * 32 + nx && py + 32 == i / 10 * 32 + ny && stage[i] == 1 && h) {
					stage[i] = 0;
					shori[i] = 30;
					pact = 4;
					pactc = 0;
					pturn = true;
					se.seekTo(0);
					se.start();
				}
			}
		}
		// Zone 5 moves nothing, so tapping it lets the dig timers run.
		if(tac!=-1){
			score++;
			for(i=0;i<stage.length;i++){
				if(shori[i]>0){
					shori[i]--;
					if(shori[i]==0){stage[i]=1;}
				}
			}
		}
		// Clearing tac consumes the tap, so one tap gives at most one step.
		vx=0;vy=0;push=false;pup=false;tac=-1;
	}
	/**
	 * The bounds are inclusive, so x2 = x1 + 31 covers exactly one 32-pixel tile.
	 */
	private static boolean hitPointRect(int x,int y,int x1,int y1,int x2,int y2) {
		return(x>=x1&&x<=x2&&y>=y1&&y<=y2);
	}
	/**
	 * True when any corner of the box lies inside the rectangle; with equal 32-pixel sizes, any
	 * overlap puts some corner inside.
	 */
	private static boolean hitRectRect(int x,int y,int w,int h,int x1,int y1,int x2,int y2) {
		return(x>=x1&&x<=x2&&y>=y1&&y<=y2)
				||(x+w>=x1&&x+w<=x2&&y>=y1&&y<=y2)
				||(x>=x1&&x<=x2&&y+h>=y1&&y+h<=y2)
				||(x+w>=x1&&x+w<=x2&&y+h>=y1&&y+h<=y2);
	}
	/**
	 * The tutorial keeps story at 1, so restart and exit treat it as stage 1 except where practice
	 * is checked; setting practice to 0 starts the hints.
	 */
	private void stage0init(){
		bgm.seekTo(0);
		bgm.start();
		for(int i=0;i<STAGE0.length;i++) {stage[i]=STAGE0[i];shori[i]=0;}
		px=176;py=236;
		story=1;gamemode=1;practice=0;
	}
	/**
	 * practice -1 turns the hints off.
	 */
	private void stage1init(){
		bgm.seekTo(0);
		bgm.start();
		for(int i=0;i<STAGE1.length;i++) {stage[i]=STAGE1[i];shori[i]=0;}
		px=176;py=204;
		story=1;gamemode=1;practice=-1;
	}
	private void stage2init(){
		bgm.seekTo(0);
		bgm.start();
		for(int i=0;i<STAGE2.length;i++) {stage[i]=STAGE2[i];shori[i]=0;}
		px=144;py=172;
		// story 3 marks stage 2 in play, which greturn uses to restart it.
		story=3;gamemode=1;
	}
	private void stage3init(){
		bgm.seekTo(0);
		bgm.start();
		for(int i=0;i<STAGE3.length;i++) {stage[i]=STAGE3[i];shori[i]=0;}
		px=128;py=156+16;
		story=5;gamemode=1;
	}
	private Bitmap backgroundImage;
	private Bitmap stageClearImage;
	private Bitmap allClearImage;
	private Bitmap titleImage;
	Matrix matrix;
	private Bitmap imageturn;
	/**
	 * After release, the players cannot be used, so no stage init may run afterwards; any
	 * exception is ignored.
	 */
	public void stopSound() {
		try{
			bgm.stop();
			bgm.release();
			se.release();
		}catch(Exception e){}
	}
}
