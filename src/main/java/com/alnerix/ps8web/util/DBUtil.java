/*
 * Keeps the app's playlists in a local SQLite database and mirrors them to a server. Writes such
 * as create, delete, add song and remove song change the local tables first. Each then uploads the
 * user's full playlist snapshot through toServer. If the upload fails, the operation is queued in
 * failInfor and the user's log flag is set to "yes". downloadFromServer pulls the server lists,
 * merges them with updatePlayList, and, while the flag is "yes", replays the queued operations
 * with their failAction flag set. On success a replay removes its queue row, and the flag goes
 * back to "no" once the queue is empty. The music table separately stores a start position per
 * media id.
 */
package com.alnerix.ps8web.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.Gson;
import com.alnerix.ps8web.interfaces.ICallback;
import com.alnerix.ps8web.model.Music;
import com.alnerix.ps8web.model.PMRelation;
import com.alnerix.ps8web.model.PlayList;
import com.alnerix.ps8web.model.Song;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One helper instance owns the db and callBack fields, and every public operation below reuses
 * them.
 */
public class DBUtil  extends SQLiteOpenHelper {
	/**
	 * Used only to reach the MediaStore content resolver when resolving songs by media id.
	 */
	private Context context;
	private static String dbName = "ps8.db";//数据库名
    /**
     * Reassigned by nearly every method, so the asynchronous callbacks use whichever handle the
     * most recent call stored.
     */
    private SQLiteDatabase db;
    /**
     * Changing this number runs onUpgrade, which drops every table, including queued offline
     * operations.
     */
    private static final int VERSION = 3;//数据库版本
    /**
     * Each write operation overwrites this with its own callback just before calling toServer.
     */
    private ICallBack callBack;
	public DBUtil(Context context) {
		super(context, dbName, null, VERSION);
		this.context = context;
	}
   
	/**
	 * 从服务器下载数据
	 */
	public void downloadFromServer(){
	    // With no uid there is nothing to sync, and no request is made.
	    if(CommMenu.uid==null){
	    	return;
	    }
		Log.d("playList","start");
		HttpUtil hu=new HttpUtil();
		Map<String, Object> getListParams = new HashMap<String, Object>();
		// "t" names the server action, and form_uid identifies whose lists to return.
		getListParams.put("t", "getUserPlayList");
		getListParams.put("form_uid", CommMenu.uid);
		hu.setUrl(getListParams, new ICallback() {
		
			@Override
			public void successDo(Object result) {
				try {
						Log.d("Music","get:"+result.toString().trim());
                        // Keeps characters 3 through length-2 of the trimmed reply, so a
                        // three-character prefix and one trailing character around the JSON object
                        // are dropped. A 20-character reply gives a 16-character body.
                        String resultdata=result.toString().trim().substring(3, result.toString().trim().length()-1) ;
						JSONObject obj =  new JSONObject(resultdata);
						// Only err_code "0" leads to any local change; other codes leave the
						// database untouched.
						String result0 =obj.getString("err_code");
						if(result0.equals("0")){
							JSONObject data=obj.getJSONObject("data");
							if(!data.equals("false")){
								Log.d("playList",data.toString());
								// A missing key in any list or song throws JSONException, which is
								// caught below, so one malformed entry cancels the whole merge
								// before any table is touched.
								JSONArray items=data.getJSONArray("playList");
							    List<PlayList> tempList=new ArrayList<PlayList>();
							    for(int i=0;i<items.length();i++){
							    	PlayList playlist=new PlayList();
							    	playlist.setPlayname(items.getJSONObject(i).getString("playname"));
							    	playlist.setPlayid(items.getJSONObject(i).getString("playid"));
							    	JSONArray playitem=items.getJSONObject(i).getJSONArray("playitem");
							    	List<Song> songs=new ArrayList<Song>();
							    	for(int j=0;j<playitem.length();j++){
							    		JSONObject son=playitem.getJSONObject(j);
							    		// Argument order is name, spid, pid, artist, duration,
							    		// createtime, path, album, the same order getLocalPlayList
							    		// uses.
							    		Song song=new Song(son.getString("name"), son.getString("spid"), son.getString("pid"), son.getString("artist"), son.getString("duration"), son.getString("createtime"),son.getString("path"),son.getString("album"));
							    		songs.add(song);
							    	}
									playlist.setPlayitem(songs);
									tempList.add(playlist);
								}
						         Log.d("playList","updatePlayList");
								// The merge runs in one transaction; queued operations are
								// replayed only after it has committed.
								boolean flg=updatePlayList(tempList);
								Log.d("playList","updatePlayList:"+flg);
								if(flg){
									// Anything other than "yes" means no queued work; a uid with
									// no log row gives "" and also takes the else branch.
									String isUpdate=  getIsUpdate(CommMenu.uid);//判断在获取服务数据期间的本地操作
									Log.d("playList", isUpdate);
									if(isUpdate.equals("yes")){
										// getFail returns rows newest first (timeNow desc), so
										// operations replay in reverse order of recording.
										List<FailInfor> failInfors=getFail();
										Log.d("playList", failInfors.size()+":size");
										for(int i=0;i<failInfors.size();i++){
											FailInfor failInfor=failInfors.get(i);
											Log.d("demo", failInfor.getPar()+":par");
											// Each branch rebuilds the arguments from the par JSON
											// and sets failAction with the recorded timeNow, so
											// the operation's success callback removes this queue
											// row instead of queuing a new one.
											if(failInfor.getOperation().equals("addMusicToPlayList")){
												JSONObject json = new JSONObject(failInfor.getPar());
												PMRelation relation=new PMRelation();
												relation.setmId(json.getInt("mId"));
												relation.setpId(json.getString("pId"));
												relation.setType(json.getInt("type"));
												relation.setFailInforTime(failInfor.getTimeNow());
												relation.setFailAction(true);
												addMusicToPlayList(relation);
											}else if(failInfor.getOperation().equals("createPlayList")){
												JSONObject json = new JSONObject(failInfor.getPar());
												PlayList playList=new PlayList();
												playList.setPlayname(json.getString("playname"));
												playList.setPlayid(json.getString("playid"));
												playList.setFailInforTime(failInfor.getTimeNow());
												playList.setFailAction(true);
												createPlayList(playList);
											}else if(failInfor.getOperation().equals("delPlayListById")){
												// delPlayListById takes its replay data packed as
												// "id:timeNow" and splits it at the first colon.
												delPlayListById(failInfor.getPar()+":"+failInfor.getTimeNow());
											}else if(failInfor.getOperation().equals("delRelation")){
												 
												JSONObject json = new JSONObject(failInfor.getPar());

												PMRelation relation=new PMRelation();
												relation.setArtist(json.getString("artist"));
												relation.setName(json.getString("name"));
												relation.setpId(json.getString("pId"));
												relation.setFailInforTime(failInfor.getTimeNow());
												relation.setFailAction(true);
												delRelation(relation);
											}
										}
									}else{
										db.close();
									}
								}
							}
						}
				} catch (JSONException e) {
					// Parse errors are only logged, and failDo and completeDo are empty, so a
					// failed download changes nothing and reports nothing.
					e.printStackTrace();
				}	
			}

			@Override
			public void failDo(Object result) {}
			@Override
			public void completeDo(Object result) {}});
		hu.execute();
	}
	/**
	 * Builds upload songs for one playlist. Each relation is looked up in MediaStore by m_Id. A
	 * hit supplies title, artist, formatted duration and pid/spid from the file's tag. A miss
	 * falls back to the stored relation columns. Album always comes from the relation row.
	 */
	private  List<Song> getPlaylistMusic(String playlistId){
    List<PMRelation> relations=getMusicByPlayListId(playlistId);
	List<Song> list=new ArrayList<Song>();
	Log.d("demo", "size:"+relations.size());
		for (PMRelation relation : relations) {
		 Cursor result =context.getContentResolver().query(
		    	  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		          new String[]{
		        	MediaStore.Audio.Media.TITLE,                                   
		            MediaStore.Audio.Media.ARTIST,                              
		            MediaStore.Audio.Media.DURATION,   
		            MediaStore.Audio.Media._ID,
		            MediaStore.Audio.Media.ALBUM ,
		            MediaStore.Audio.Media.DATA 
		          },MediaStore.Audio.Media._ID+"=?", new String[]{relation.getmId()+""}, null);
		    Log.d("demo", result.getCount()+":count"+",name:"+relation.getName()+",mid:"+relation.getmId());
			Song song=new Song();
		    // Rows inserted by updatePlayList keep the default m_Id of -1, so they normally take
		    // the fallback branch.
		    if(result.moveToNext()){
		    	 song.setName( result.getString(0) );
		    	 song.setArtist(result.getString(1));
		    	 song.setDuration( CommonTool.toTime(Integer.valueOf(result.getString(2)))  );
		    	 String comment=CommonTool.searchMp3Tag(result.getString(5));
		    	 if(comment!=null){
		    		  int index=	comment.indexOf("|");
		    		  // A tag without "|" leaves pid and spid unset on the song.
		    		  if(index!=-1){
		    			  song.setPid(comment.substring(0,index) );//pid
		    			  // Splits at the first "|": tag "12|34" gives pid "12" and spid "34", and
		    			  // "a|b|c" gives spid "b|c".
		    			  song.setSpid(comment.substring(comment.indexOf("|")+1));//spid
		    		  }
		    	 }
		    	 
		    	 Log.d("demo",relation.getName()+":name");
		    }else{
		    	song.setName( relation.getName());
		    	song.setArtist(relation.getArtist());
		    	song.setDuration(relation.getDuration());
		    	song.setPid( relation.getPid());//pid
				song.setSpid(relation.getSpid());//spid
		    	 
		    }
		    result.close();
		    song.setAlbum(relation.getAlbum());
			list.add(song);
		}
		return list;
	}
	/**
	 * Uploads the full snapshot: logged-out lists (uid -1) first, then the current user's lists,
	 * each with songs resolved against MediaStore. Does nothing when no user is logged in. Any
	 * exception while building the request calls fail, as a failed request does.
	 */
	private void toServer(final ICallBack callBack){
		   if(CommMenu.uid==null){
		    	return;
		    }
		try {
			HttpUtil hu=new HttpUtil();
			List<PlayList> lists=new ArrayList<PlayList>();
			List<PlayList> temp=getLocalPlayList();//本地离线操作后创建的
					// Integer.valueOf throws for a non-numeric uid, which ends up in the catch
					// below.
					List<PlayList> myPlayList=getAllPlayListByUid(Integer.valueOf(CommMenu.uid));	
										
											// Lists stored while logged out (uid -1) come first in
											// the upload, then the current user's lists.
											for (int i = 0; i < temp.size(); i++) {
												List<Song> songs =getPlaylistMusic(temp.get(i).getPlayid());	
												temp.get(i).setPlayitem(songs);
												lists.add(temp.get(i));
											}
										
											for (int j = 0; j < myPlayList.size(); j++) {
												List<Song> songs =getPlaylistMusic(myPlayList.get(j).getPlayid());	
												myPlayList.get(j).setPlayitem(songs);
												lists.add(myPlayList.get(j));
											}

										
										Map<String, Object> addParams = new HashMap<String, Object>();
										addParams.put("t", "setUserPlayList");
										addParams.put("form_uid", CommMenu.uid);
										// The whole snapshot is serialized with Gson, so every
										// change re-sends all lists and their songs rather than a
										// delta.
										addParams.put("form_playlist", new Gson().toJson(lists));
										Log.d("Music","gson:"+new Gson().toJson(lists));
										hu.setUrl(addParams, new ICallback() {
										
										@Override
										public void successDo(Object result) {
											try {
												Log.d("Music","resultdata："+result);
						                        // Strips the same three leading characters and one
						                        // trailing character as the download reply.
						                        String resultdata=result.toString().trim().substring(3, result.toString().trim().length()-1) ;
												String result0 =new JSONObject(resultdata).getString("err_code");
												Log.d("Music","result："+result0);
												// Only err_code "0" calls success; other codes and
												// parse errors call neither callback, so the change
												// is neither confirmed nor queued.
												if(result0.equals("0")){
													callBack.success();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
								
										}

										@Override
										public void failDo(Object result) {
					
											Log.d("demo", result.toString()+":exception");
											// A failed request makes the caller queue its
											// operation for replay.
											callBack.fail();
										}
										@Override
										public void completeDo(Object result) {}
								
									});
									hu.execute();
		} catch (Exception e) {
			callBack.fail();
		}
	}
	/**
	 * All columns except the INTEGER primary keys are declared without types, so SQLite stores
	 * values with whatever type they are bound with. For example, playList_id keeps the text ids
	 * built in createPlayList.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
//		playList表
		String sqlPlayList="create table if not exists playList "
				+ "(playList_id  PRIMARY KEY,"
		        +"playList_name,"
				+"uid"+")";
//		music表
		String sqlMusic="create table if not exists music"
				+ "(music_id INTEGER PRIMARY KEY,"
				+"music_startPosition,"
				+"media_id"+")";
//		pmRelation表
		String sqlRelation="create table if not exists pmRelation"
				+ "(relationId INTEGER PRIMARY KEY,"
				+"m_Id default -1,"
				+"mType default 0,"//歌曲with_type属性
				+"name,"
				+"artist,"
				+"duration,"
				+"p_Id,"//对应播放列表的id
				+"spid,"//特殊id
				+"pid,"//普通id
				+"album,"
				+"path,"
				+"foreign key (p_Id) references  playList(playList_id)"
		        +")";
//		日志记录（log表）             
		String sqlLog="create table if not exists log"
				+ "(log_id INTEGER PRIMARY KEY,"
				+"isUpdate,"
				+"uid"+")";
		// Offline queue: operation names the method to replay, par holds its serialized arguments,
		// and timeNow (milliseconds) is the key delFailInfor deletes by.
		String sqlFailInfor="create table if not exists failInfor"
				+ "(fail_id INTEGER PRIMARY KEY,"
				+"operation,"
				+"par,"
				+"uid,"
				+"timeNow"+")";
		db.execSQL(sqlPlayList);
		db.execSQL(sqlMusic);
		db.execSQL(sqlRelation);
		db.execSQL(sqlLog);
		db.execSQL(sqlFailInfor);
	}

	/**
	 * Runs on any version increase and recreates the schema empty, discarding playlists,
	 * positions, log flags and queued operations.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		/**
		 * DB升级步骤：
		 * 
		 * 1.删除所有表
		 * 2.重新创建新版本的表
		 */
		//1.删表
		db.execSQL("DROP table if exists pmRelation");
		db.execSQL("DROP TABLE IF EXISTS music ");
		db.execSQL("DROP TABLE IF EXISTS playList");
		db.execSQL("DROP TABLE IF EXISTS log");
		db.execSQL("DROP TABLE IF EXISTS failInfor");
		//2.开始创建
		onCreate(db);
	}
	/**
	 * One queued operation in memory; the meaning of par depends on operation.
	 */
	class FailInfor{
	    private String operation;
	    private String par;//参数
	    private String timeNow;
	    private String uid;
		public String getPar() {
			return par;
		}
		public void setPar(String par) {
			this.par = par;
		}
		public String getUid() {
			return uid;
		}
		public void setUid(String uid) {
			this.uid = uid;
		}
		public String getOperation() {
			return operation;
		}
		public void setOperation(String operation) {
			this.operation = operation;
		}
		public String getTimeNow(){
			return timeNow;
		}
		public void setTimeNow(String timeNow) {
			this.timeNow = timeNow;
		}
	}
	/**
	 * The stored timeNow is the current clock, not failInfor.getTimeNow(), and the uid is
	 * CommMenu.uid, not the object's uid field.
	 */
	private void createFailInfor(FailInfor failInfor ) {
		ContentValues values = new ContentValues();
		values.put("uid", CommMenu.uid);
		values.put("operation", failInfor.getOperation());		
		values.put("par", failInfor.getPar());
		values.put("timeNow", System.currentTimeMillis());
		db=getWritableDatabase();
		long cCount=db.insert("failInfor", null, values);
		Log.d("demo", cCount+":cCount");
	}
	/**
	 * Matches on timeNow alone, across all uids. The value is concatenated into the SQL, so it
	 * must be the numeric text read back by getFail. This is the only method that locks
	 * DBUtil.class.
	 */
	private  void delFailInfor( FailInfor failInfor ) {
		synchronized (DBUtil.class) {
			  db = getWritableDatabase();
			 db.execSQL("delete from failInfor where timeNow="+failInfor.getTimeNow());
		}
	}
	//查询有多少操作未执行
	private int queryFail() {
		db = getReadableDatabase();
		Cursor result = db.query("failInfor", new String[] { "operation" },
				"uid=?", new String[] { CommMenu.uid }, null, null, null);
			int count = result.getCount();
		result.close();
		return count;
	}
	//获取所有未执行的操作
	private  List<FailInfor> getFail(){
	db = getReadableDatabase();
	List<FailInfor> failInfors =new ArrayList<FailInfor>();
    // Newest first; downloadFromServer replays in this order.
    String sql="select operation, par,timeNow from failInfor where uid=? order by timeNow desc";
    Cursor result = db.rawQuery(sql,new String[]{CommMenu.uid});

    while (result.moveToNext()) {
      FailInfor failInfor=new FailInfor();
      failInfor.setOperation(result.getString(0));
      failInfor.setPar(result.getString(1));
      failInfor.setTimeNow(result.getString(2));
      failInfors.add(failInfor);
	}
		result.close();
		return failInfors;
	}
	//判断是否可以从服务器获取数据
	public boolean judgePlayTime(String time) {
		db = getReadableDatabase();
		if (CommMenu.uid != null) {
			Cursor result = db.query("log", new String[] { "isUpdate" },
					"uid=?", new String[] { CommMenu.uid }, null, null, null);
			if (result.getCount() <= 0) {
				result.close();
				return false;
			}
			if (result.moveToNext()) {
				Log.d("Music", "judgePlayTime:time:" + time+",localtime:"+result.getString(0));
				// Only the first log row is checked; createLog keeps at most one per uid.
				if (time.equals(result.getString(0))) {//本地记录与服务器对比，判断是否可以从服务器获取数据
					result.close();
					return true;
				}
			}
			result.close();
		}
		return false;
	}

	//登陆日志
	public void createLog(String uid) {
		ContentValues values = new ContentValues();
		values.put("uid",uid);
		values.put("isUpdate", "no");
		db=getWritableDatabase();
		String sql="select * from log where uid=?";
		Cursor result = db.rawQuery(sql,new String[]{uid});
		if(result.getCount()==0){
			db.insert("log", null, values);
		}
		result.close();
	}
	//修改标识
	public void alertLog(String isUpdate,String uid) {
		db=getWritableDatabase();
		db.execSQL("update log set isUpdate=? where uid=?", new Object[]{isUpdate, uid});
		
	}
	public String getIsUpdate(String uid) {
		String isUpdate = "";
		db = getReadableDatabase();
		Cursor result = db.rawQuery(
				"select isUpdate from log where uid=?", new String[]{uid});
		if (result.moveToNext()) {
			isUpdate = result.getString(0);//没有记录则返回""
		}
		result.close();
		return isUpdate;
	}

	/**
	 * 获取本地没有用户的所有播放列表
	 * uid=-1
	 * @return
	 */
    public List<PlayList>  getLocalPlayList(){
 		db = getReadableDatabase();
 		Cursor result = db.rawQuery(
				"select playList_id,playList_name from playList where uid="+-1, null);
		List<PlayList> listPlayList=new ArrayList<PlayList>();
		while (result.moveToNext()) {
			PlayList playList=new PlayList();
			playList.setPlayid(result.getString(0));
			playList.setPlayname(result.getString(1));
			List<Song> songs =new ArrayList<Song>();
			Cursor c = db.rawQuery(
					"select m_Id,mType,name,artist,duration,p_Id,album,path from pmRelation where p_Id=?", new String[]{result.getString(0)});
			while (c.moveToNext()) {
				Song song = new Song(c.getString(2), null, null, c.getString(3), c.getString(4), null,c.getString(7),c.getString(6));
				songs.add(song);
			}
			c.close();
			playList.setPlayitem(songs);
			listPlayList.add(playList);
		}
		result.close();
		return listPlayList;
	}
	/**
	 * 获取某用户的所有播放列表
	 * @param uId
	 * @return
	 */
    public List<PlayList>  getAllPlayListByUid(int uId){
		db=getReadableDatabase();
		Cursor result = db.query(
				"playList",
				new String[] { "playList_id", "playList_name"},
				"uid=?",new String[] { uId+"" }, null, null, null);
		List<PlayList> listPlayList=new ArrayList<PlayList>();
		while (result.moveToNext()) {
			PlayList playList=new PlayList();
			playList.setPlayid(result.getString(0));
			playList.setPlayname(result.getString(1));
			List<Song> songs =new ArrayList<Song>();
			Cursor c = db.rawQuery(
					"select m_Id,mType,name,artist,duration,p_Id,album,path from pmRelation where p_Id=?", new String[]{result.getString(0)});
			while (c.moveToNext()) {
				Song song = new Song(c.getString(2), null, null, c.getString(3), c.getString(4), null,c.getString(7),c.getString(6));
				songs.add(song);
			}
			c.close();
			playList.setPlayitem(songs);
			listPlayList.add(playList);
		}
		result.close();
		return listPlayList;
	}
	/**
	 * 新建播放列表
	 * 
	 * @param playList
	 *            播放列表
	 * @return
	 */
	public boolean createPlayList(PlayList playList) {
		boolean flag = false;
		ContentValues values = new ContentValues();
		final FailInfor failInfor=new FailInfor();
		failInfor.setOperation("createPlayList");
		failInfor.setTimeNow(playList.getFailInforTime());
		values.put("playList_name", playList.getPlayname());
		// A new playlist gets id uid+millis, so uid "7" at clock 1000 gives "71000", or
		// "-1"+millis when logged out. Replays keep the id carried in par.
		if(!playList.isFailAction()){//不是执行未执行的操作
			if(CommMenu.uid != null){
				failInfor.setUid(CommMenu.uid);
				values.put("uid", CommMenu.uid);
				playList.setPlayid(CommMenu.uid+""+System.currentTimeMillis());
			}else{
			values.put("uid", -1);
			playList.setPlayid("-1"+System.currentTimeMillis());
			}
		}else{
			values.put("uid", CommMenu.uid);
			failInfor.setUid(CommMenu.uid);
		}
		//登录
		if(CommMenu.uid != null){
			// Ensures a log row exists so alertLog in the callbacks has something to update.
			createLog(CommMenu.uid);
			// A non-numeric uid throws NumberFormatException here, before anything is written.
			playList.setuId(Integer.parseInt(CommMenu.uid));
			
		}

		values.put("playList_id", playList.getPlayid());
	    db = getWritableDatabase();
	    int count = 0;
        try {
        	String sql="select * from playList where playList_id=?";
		    Cursor result = db.rawQuery(sql, new String[]{playList.getPlayid()});
		    count=result.getCount();
		    result.close();
			 // An existing id is left unchanged, so replaying a create that already landed inserts
			 // nothing.
			 if (count == 0) {
				 db.insert("playList", null, values);
			 }
			flag=true;
		} catch (Exception e) {
		
		}finally{
		if(playList.isFailAction()){
			callBack=new ICallBack() {
				@Override
				public void success() {
					// par is filled in, but delFailInfor matches on timeNow alone.
					failInfor.setPar(playList.toString());
					delFailInfor(failInfor);
					if(queryFail()==0){
						alertLog("no", CommMenu.uid);
						 }
				}
				@Override
				public void fail() {
				}
				};
		 }else{
			callBack=new ICallBack(){
					@Override
					public void success() {
						if(queryFail()==0){
						alertLog("no", CommMenu.uid);
						}
					}
					@Override
					public void fail() {
						// failAction is set before serializing, so the queued par carries the
						// replay state.
						playList.setFailAction(true);
						failInfor.setPar(playList.toString());
						alertLog("yes", CommMenu.uid);
						createFailInfor(failInfor);
					}
				};
		 }
		// Uploads the whole snapshot, not just the new playlist.
		toServer(callBack);
		}
		return flag;
	}

	/**
	 * 从服务器拉取播放列表后，更新本地播放列表
	 * 删除没在list中出现的列表
	 */
	public boolean updatePlayList(List<PlayList> list) {
		boolean flag = false;
		if(CommMenu.uid == null){
			return false;
		}
		db = getWritableDatabase();
		db.beginTransaction();
		try {
		// Builds one placeholder per list, so three lists give "?,?,?". An empty list gives "()",
		// which matches no id, so every list of the user is deleted.
		StringBuffer sb = new StringBuffer();
		int pCount = list.size();
		int k = 0;
		List<String> playIds = new ArrayList<String>();
		for(PlayList playList : list){
            sb.append("?");
            playIds.add(playList.getPlayid());
            if(k<pCount-1){
            	sb.append(",");
            	k++;
            }
		}
		 /*
          * 删除uid用户在服务器中没有的数据
          */
		String sqlStr="delete from pmRelation where p_Id in (select playList_id from playList where  uid=? and playList_id not in ("+sb.toString()+")) ";
		List<String> delArgs = new ArrayList<String>();
		delArgs.add(CommMenu.uid);
		delArgs.addAll(playIds);
		db.execSQL(sqlStr, delArgs.toArray());
		
		Cursor temp=db.rawQuery("select m_Id from pmRelation ", null);
		if(temp.moveToNext())
				Log.d("Music", "d1mid:"+temp.getString(0));
		temp.close();
		
		
		// Reuses the same arguments: uid first, then the kept ids, in the order the placeholders
		// expect.
		db.execSQL("delete from playList where  uid=? and  playList_id not in ("+sb.toString()+") ", delArgs.toArray());
		
				 /*
				  * 更新uid的数据（只是本地对比数据更新）
				  */
			  
		 for (int i = 0; i < list.size(); i++) {
				 PlayList playList = list.get(i);		
				List<Song> tempSongs= playList.getPlayitem();
				// Starts with a space so an empty song list gives "( )". That removes every song
				// of the playlist.
				StringBuffer songNames=new StringBuffer(" ");
				int sCount=tempSongs.size();
				int j=0;
				List<String> songArgs = new ArrayList<String>();
				songArgs.add(playList.getPlayid());
				for(Song song : tempSongs) {//循环变成string（键值用）
					songNames.append("?");
					songArgs.add(song.getName());
					if(j< sCount-1){
						songNames.append(",");
						j++;
					}
				}
				// Songs are kept by name alone, so a local song whose name matches any server song
				// survives whatever its artist.
				String sqlStrP="delete from pmRelation where p_Id=? and name not in ("+songNames.toString()+")";
				Log.d("demo", sqlStrP+":sqlStrP"+":size"+list.size());
			    db.execSQL(sqlStrP, songArgs.toArray());
				
		 }
			Cursor temp1=db.rawQuery("select * from pmRelation ", null);
			Log.d("demo", "d2Count:"+temp1.getCount());
			temp1.close();
	
		 
			for (PlayList playList : list) {
			    // Matches an existing playlist by name and uid, not by id. A server list with a
			    // new id but a known name merges into the local playlist's id.
			    Cursor isExit =db.rawQuery("select playList_id from playList where playList_name=? and uid=?", new String[]{playList.getPlayname(), CommMenu.uid});
			    if(isExit.getCount()==0){											
					ContentValues values = new ContentValues();
					values.put("playList_id", playList.getPlayid());		
					values.put("playList_name", playList.getPlayname());
					values.put("uid",CommMenu.uid);
				     long plyid=db.insert("playList", null, values);
					createLog(CommMenu.uid);
					// insert returns -1 when the row was rejected, for example on a duplicate
					// playList_id; its songs are then skipped.
					if(plyid!=-1){
						for (Song song : playList.getPlayitem()) {
								ContentValues va = new ContentValues();
								va.put("p_Id", playList.getPlayid() );
								va.put("name", song.getName());
								va.put("artist",song.getArtist());
								va.put("duration", song.getDuration());
								va.put("pid", song.getPid());
								va.put("spid", song.getSpid());
								va.put("album", song.getAlbum());
								va.put("path", song.getPath());
								db.insert("pmRelation", null, va);
						}
					}
				}else{
					if (isExit.moveToNext()){
						String pId = isExit.getString(0);//播放列表id
			        	for(Song song : playList.getPlayitem()){
								// A song is identified by name, artist and playlist. New ones are
								// inserted without m_Id, and existing ones get pid, spid and path
								// refreshed.
								Cursor isSongIn=db.rawQuery("select * from pmRelation where name=? and artist=? and p_Id=?", new String[]{song.getName(), song.getArtist(), pId});
								Cursor all=db.rawQuery("select * from pmRelation ", null);
								Log.d("Music", "d3Count:"+all.getCount());
								all.close();
								Log.d("demo", isSongIn.getCount()+":exit");
								if(isSongIn.getCount()==0){
									ContentValues va = new ContentValues();
									va.put("p_Id", pId );
									va.put("name", song.getName());
									va.put("artist",song.getArtist());
									va.put("duration", song.getDuration());
									va.put("pid", song.getPid());
									va.put("spid", song.getSpid());
									va.put("album", song.getAlbum());
									va.put("path", song.getPath());
									db.insert("pmRelation", null, va);
								}else{
									db.execSQL("update pmRelation set pid=?, spid=?,path=? where name=? and artist=? and p_Id=?",
											new Object[]{String.valueOf(song.getPid()), String.valueOf(song.getSpid()), String.valueOf(song.getPath()), song.getName(), song.getArtist(), pId});
								}
								isSongIn.close();
			        	}
					}
			    }
			    isExit.close();
			}	
			db.setTransactionSuccessful();//设置事务执行成功
			// Returning inside try still runs finally. There endTransaction commits, because the
			// transaction was marked successful.
			return true;//执行到这里是正常退出的,防止意外退出,提前设置返回值是真
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
		   db.endTransaction();//提交（或回滚）事务
		}
      return flag;
	}
   // 修改PlayMusicRelationship的m_Id（增加mid值）
	public void altpmRelationMidById(PMRelation relation) {
		db = getWritableDatabase();
		db.execSQL("update pmRelation set m_Id=? where  name=? and artist=? and p_Id=?",
				new Object[]{relation.getmId()+"", relation.getName(), relation.getArtist(), relation.getpId()});
	}
	/**
	 * 根据playlist的ID修改播放列表名
	 * 
	 * @param id
	 * @param newName
	 * @return
	 */
	public boolean altPlayListNameById(String id, String newName) {
		boolean flag = false;
		// 实例化一个ContentValues对象
		ContentValues values = new ContentValues();
		// 重新加入要修改的值
		values.put("playList_name", newName);
		// 要执行修改的条件
		String whereClause = "playList_id=?";
		// 传值
		String[] whereArgs = { id };
		db = getWritableDatabase();
		int count = db.update("playList", values, whereClause, whereArgs);
		// 判断受影响的行数
		if (count != 0) {// 受影响的行数不为零，那就表示修改成功
			flag = true;
		}
		/*
		 * 将数据写入数据库，调用getWritableDatabase()，创建或打开一个以读写模式打开的数据库。当数据库不可用时（
		 * 如磁盘已满），它将尝试以只读模式打开该数据库。而调用getReadableDatabase（）
		 * 打开或创建一个以读模式打开数据库，在磁盘已满时数据将只是可读。
		 */
		return flag;
	}
	

	/*
	 * 删除播放列表
	 */

	public boolean delPlayListById(String pId) {
		boolean flag=false;
		final FailInfor failInfor=new FailInfor();
		boolean isFailAction=false;
		failInfor.setOperation("delPlayListById");
		failInfor.setUid(CommMenu.uid);
		if(pId.indexOf(":")==-1){
		failInfor.setPar(pId);
		}else{
		  String tempPid=	pId.substring(0,pId.indexOf(":"));
		  failInfor.setPar(tempPid);
		  failInfor.setTimeNow( pId.substring(pId.indexOf(":")+1,pId.length()) );
		  isFailAction=true;
		}
		Log.d("palyList", failInfor.getPar()+":pId");
		db = getWritableDatabase();
		// Songs and their playlist are removed together, or not at all if either delete throws.
		db.beginTransaction();
		try {

			db.execSQL("delete from pmRelation where p_Id=?", new Object[]{failInfor.getPar()});// 删除pmRelation
			db.execSQL("delete from playList where playList_id=?", new Object[]{failInfor.getPar()});// 删除playlist
			db.setTransactionSuccessful();
			flag=true;
		} catch (Exception e) {
		e.printStackTrace();
		} finally {
		db.endTransaction();
		// The upload starts even if the transaction rolled back; only the returned flag shows the
		// failure.
		if(isFailAction){
			callBack=new ICallBack() {
				@Override
				public void success() {
					delFailInfor(failInfor);
					if(queryFail()==0){
						alertLog("no", CommMenu.uid);
						db.close();
					}
				}
	
				@Override
				public void fail() {
	
				}
			};
		}else{
			callBack=new ICallBack(){
				@Override
				public void success() {
					if(queryFail()==0){
					alertLog("no", CommMenu.uid);
					db.close();
					}
				}
	
				@Override
				public void fail() {
					// The queued par is the bare id; downloadFromServer appends ":" and timeNow
					// when replaying.
					alertLog("yes", CommMenu.uid);
					createFailInfor(failInfor);
				}
			};
		 }
			 toServer(callBack);
		 }	
		return flag;
	}
	
	/**
	 *删除所有播放列表中的歌曲
	 */
	public void delAllPlayList() {
		db = getWritableDatabase();
		db.delete("pmRelation", null, null);
	}

	/**
	 * Returns 0 when the media id has no row. If several rows exist, the last one read wins.
	 */
	public long getMusicLastPosition(int id){
		long postion = 0;
		db=getReadableDatabase();
		Cursor result=db.query("music", new String[]{"music_startPosition"}, "media_id=?", new String[]{id+""}, null, null, null);
		while(result.moveToNext()){
			postion = result.getLong(0);
		}
		result.close();
		return postion;
	}
	/**
	 * Updates the stored position when the media id already has a row, otherwise inserts one. It
	 * returns whether a row was written.
	 */
	public boolean recordMusicPostion(Music music ) {
		boolean flag = false;
		boolean existFlag = isMusicExists(music);
		db = getWritableDatabase();
		if(existFlag){
			ContentValues values = new ContentValues();
			values.put("music_startPosition", music.getStartTime());
			flag = db.update("music", values, "media_id=?", new String[]{music.getMediaId()+""}) > 0;
		}else{
			ContentValues values = new ContentValues();
			values.put("music_startPosition", music.getStartTime());
			// Stored as text, as the lookups by media_id bind it.
			values.put("media_id", music.getMediaId()+"");
			flag = db.insert("music", null, values) != -1;
		}
		return flag;

	}
	/**
	 * 判断音乐是否在music表中
	 * @param music
	 * @return
	 */
	private boolean isMusicExists(Music music){
		boolean existFlag = false;
		// 首先判断音乐是否在music表中
		db=getReadableDatabase();
		Cursor exists = db.query("music", new String[]{"media_id"}, "media_id=?", new String[]{music.getMediaId()+""}, null, null, null);
		while(exists.moveToNext()){
			existFlag = true;
			// 如果音乐已经存在了then只进行更新操作
		}
		exists.close();
		return existFlag;

	}
	/**
	 * 加歌曲到播放列表
	 * 
	 * @param relation
	 */
	public boolean addMusicToPlayList(final PMRelation relation) {
		boolean flag = false;
		Log.d("demo", relation.getmId()+":mid");
		final FailInfor failInfor=new FailInfor();
		failInfor.setOperation("addMusicToPlayList");
		failInfor.setTimeNow(relation.getFailInforTime());
		failInfor.setUid(CommMenu.uid);
		Cursor result = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media._ID,MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media.DATA  }, MediaStore.Audio.Media._ID + "=?",
				new String[] { relation.getmId() + "" }, null);

		ContentValues values = new ContentValues();
		// The same "pid|spid" tag split as getPlaylistMusic.
		if (result.moveToNext()) {
			 String comment=CommonTool.searchMp3Tag(result.getString(5));

			    if(comment!=null){
			    	 int index=comment.indexOf("|");
			    	 if(index!=-1){
			    		 values.put("pid",comment.substring(0,index) );//pid
						 values.put("spid",comment.substring(comment.indexOf("|")+1));//spid
			    	 }
			    	 
			    }
			values.put("name", result.getString(0));
			values.put("artist", result.getString(1));
			values.put("duration",
					CommonTool.toTime(Integer.valueOf(result.getString(2)))); // 转化为“m：ss”的格式
			values.put("album", result.getString(4));
		}
		result.close();
		values.put("m_Id", relation.getmId());
		values.put("p_Id", relation.getpId());
		values.put("mType", relation.getType());
		db = getWritableDatabase();
		try {
			long addCount=db.insert("pmRelation", null, values);
			Log.d("Music", "addCount:"+addCount);
			flag=true;
		} catch (Exception e) {
			
		}finally{
		// A replayed add removes its queue row on success and leaves the queue untouched on
		// failure.
		if(relation.isFailAction()){
			callBack=new ICallBack() {
				@Override
				public void success() {
					failInfor.setPar(relation.toString());
					delFailInfor(failInfor);
					Log.d("playList", queryFail()+":counts ");
					if(queryFail()==0){
						alertLog("no", CommMenu.uid);
						db.close();
					}
				}
	
				@Override
				public void fail() {
	
				}
			};
		 }else{
			callBack=new ICallBack() {
				@Override
				public void success() {
					if(queryFail()==0){
					alertLog("no", CommMenu.uid);
					db.close();
					}
				}
	
				@Override
				public void fail() {
					// Marks the relation for replay before its state is serialized into par.
					relation.setFailAction(true);
					failInfor.setPar(relation.toString());
					alertLog("yes", CommMenu.uid);
					createFailInfor(failInfor);
					
				}
			};
		 }
			toServer(callBack);
		}
		return flag;
	}
	/**
	 * 查询播放列表的音乐内容
	 * 
	 * @param id
	 * @return
	 */
	public List<PMRelation> getMusicByPlayListId(String id) {
		List<PMRelation> listPlayList = new ArrayList<PMRelation>();
		db = getReadableDatabase();
		String sql = "select m_Id,mType,p_Id,pid,spid,name,artist,duration,album,path from pmRelation where p_Id=?";
		Cursor result = db.rawQuery(sql, new String[]{id});
		int count=result.getCount();
		Log.d("Music", "getMusic count=:"+count+",playlistid:"+id);
		while (result.moveToNext()) {
			PMRelation relation = new PMRelation();
			relation.setmId(result.getInt(0));
			relation.setType(result.getInt(1));
			relation.setpId(result.getString(2));
			relation.setPid(result.getString(3));
			relation.setSpid(result.getString(4));
			relation.setName(result.getString(5));
			relation.setArtist(result.getString(6));
			relation.setDuration(result.getString(7));
			relation.setAlbum(result.getString(8));
			relation.setPath(result.getString(9));
			listPlayList.add(relation);
		}

		result.close();
		return listPlayList;
	}
    //删除一首歌
	public void delRelation(final PMRelation relation) {
		db = getWritableDatabase();
		final FailInfor failInfor=new FailInfor();
		failInfor.setOperation("delRelation");
		failInfor.setTimeNow(relation.getFailInforTime());
		failInfor.setUid(CommMenu.uid);
		db.execSQL("delete from pmRelation where name=? and artist=? and p_Id=?",
				new Object[]{relation.getName(), relation.getArtist(), relation.getpId()});// 删除歌曲
		if(relation.isFailAction()){
			callBack=new ICallBack() {
				@Override
				public void success() {
					failInfor.setPar(relation.toString());
					delFailInfor(failInfor);
					if(queryFail()==0){
						alertLog("no", CommMenu.uid);
						db.close();
					}
				}
	
				@Override
				public void fail() {
	
				}
			};
		 }else{
			callBack=new ICallBack() {
				@Override
				public void success() {
					if(queryFail()==0){
					alertLog("no", CommMenu.uid);
					db.close();
					}
				}
	
				@Override
				public void fail() {
					relation.setFailAction(true);
					failInfor.setPar(relation.toString());
					alertLog("yes", CommMenu.uid);
					createFailInfor(failInfor);
				}
			};
		 }
		toServer(callBack);
	}
	
	/**
	 * success follows a server reply with err_code "0". fail follows a failed request, or an
	 * exception while toServer builds it.
	 */
	interface ICallBack{
	void success();
	void fail();
	}
}
