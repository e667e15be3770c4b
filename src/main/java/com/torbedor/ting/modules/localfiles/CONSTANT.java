/*
 * Integer message codes and string keys, grouped by name prefix. MSG_ values are spread over
 * separate numeric bands (0–19, 100s, 200s, 300s and so on), and no two MSG_ codes share a value.
 * The non-MSG_ groups (local operations, display modes, media types) reuse small numbers, which
 * overlap some MSG_APP codes. The class declares only constants, so nothing checks for uniqueness.
 * A new code should be placed in a free slot of its band.
 */
package com.torbedor.ting.modules.localfiles;

public class CONSTANT {
	
	/**
	 * Values 11 and 12 are declared first, but they fit the 0–15 run between MSG_APP_EXIT (10) and
	 * MSG_APP_BIND_PHONE_NUM (13).
	 */
	public static final int MSG_APP_SHOW_CONFIRM_SINGLE_DIALOG = 11;
	public static final int MSG_APP_SHOW_CONFIRM_SINGLE_DIALOG_TITLE = 12;
	
	/** Application. **/
	public static final int MSG_APP_INVALID = 0;
	/**
	 * Together with 11–15 above and below, the application codes form one unbroken run from 0 to
	 * 15. MSG_APP_INVALID (0) is the lowest.
	 */
	public static final int MSG_APP_INIT_FINISHED = 1;
	public static final int MSG_APP_SHOW_TOAST = 2;
	public static final int MSG_APP_SHOW_PROGRESS_DIALOG = 3;
	public static final int MSG_APP_HIDE_PROGRESS_DIALOG = 4;
	public static final int MSG_APP_CANCEL_PROGRESS_DIALOG = 5;
	public static final int MSG_SMS_SEND_TIMEOUT = 6;
	public static final int MSG_APP_SHOW_CONFIRM_DIALOG = 7;
	public static final int MSG_APP_SHOW_CONFIRM_DIALOG_TITLE = 8;
	public static final int MSG_APP_SHOW_TOAST_ID = 9;
	public static final int MSG_APP_EXIT = 10;

	public static final int MSG_APP_BIND_PHONE_NUM = 13;
	public static final int MSG_APP_SHOW_UNSIMILAR_DIALOG = 14;
	public static final int MSG_APP_SHOW_BOOKSHELF = 15;
	
	/**
	 * Hex 0x10–0x13 are 16–19, so they continue right after MSG_APP_SHOW_BOOKSHELF (15) with no
	 * gap and no overlap.
	 */
	public static final int MSG_APP_PHONE_AUTO_REGISTER = 0x10;
	public static final int MSG_APP_PHONE_AUTO_REGISTER_RETRY = 0x11;
	public static final int MSG_APP_PHONE_AUTO_REGISTER_RESULT = 0x12;
	public static final int MSG_APP_PHONE_AUTO_REGISTER_ERROR = 0x13;
	
	
	/** Read operation.**/
	// Draw.
	public static final int MSG_DRAW_REFRESH = 300;
	/**
	 * The draw codes fill 300–304, and the page-turn and auto-scroll codes go on from 305 to 308.
	 */
	public static final int MSG_DRAW_REFRESH_CACHE = 301;
	public static final int MSG_DRAW_NEXT_PAGE = 302;
	public static final int MSG_DRAW_BACK_PAGE = 303;
	public static final int MSG_DRAW_DRAGGING = 304;
	// Page虚拟方向滚动.
	public static final int MSG_PAGETURN_TURNING = 305;
	// Auto scroll.
	public static final int MSG_AUTOSCROLL_START = 306;
	public static final int MSG_AUTOSCROLL_FLIP = 307;
	public static final int MSG_AUTOSCROLL_SCROLLING = 308;
	
	//Text search
	public static final int MSG_BOOK_SEARCH_FONT_START = 501;
	/**
	 * The search codes fill 501–503, just after MSG_BOOKVIEW_HIGHLIGHT_TAP (500), which sits below
	 * them.
	 */
	public static final int MSG_BOOK_SEARCH_FONT_END = 502;
	public static final int MSG_BOOK_SEARCH_FONT_ITEM = 503;

	// Tuning page:
	public static final int MSG_TURNPAGE_ALREADY_LAST_PAGE = 510;
	/**
	 * The turn-page limit codes use 510–512, which leaves 504–509 free.
	 */
	public static final int MSG_TURNPAGE_ALREADY_FIRST_PAGE = 511;
	public static final int MSG_TURNPAGE_ALREADY_REMOVE_MOREBOOK = 512;
	//bookview中启动线程和强制关闭activity
	public static final int MSG_BOOKACTIVITY_SHOW_ZOOMVIEW = 450;
	/**
	 * The book activity codes run 450–453, between the book-open band (400s) and the 500s.
	 */
	public static final int MSG_BOOKACTIVITY_RESTMIND = 451;
	public static final int MSG_REST_UPDATE_PROGRESS = 452;
	public static final int MSG_REST_FINISH_ACTIVITY = 453;
	//高亮操作
	public static final int MSG_BOOKVIEW_HIGHLIGHT_TAP =500;
	
	// Bookshelf Gallery.
	public static final int MSG_BOOKSHELF_TYPE_SCROLL = 200;
	/**
	 * The bookshelf codes fill 200–206 across the next two groups.
	 */
	public static final int MSG_BOOKSHELF_DELETEALL_BOOK_START = 201;
	public static final int MSG_BOOKSHELF_DELETEALL_BOOK_OVER = 202;
	// Read the book.
	public static final int MSG_BOOKSHELF_OPEN_BOOK = 203;
	public static final int MSG_BOOKSHELF_DELETE_BOOK_ITME = 204;
	
	public static final int MSG_BOOKSHELF_MOVE_BOOK2SHELF_START = 205;
	public static final int MSG_BOOKSHELF_MOVE_BOOK2SHELF_END = 206;
	
	
	// Loadchap.
	public static final int MSG_LOADCHAP_NEED_REFRESH_CACHE = 350;
	/**
	 * The chapter-loading codes run 350–357, and the cache codes go on at 360–363.
	 */
	public static final int MSG_LOADCHAP_NEED_NEXT_PAGE = 351;
	public static final int MSG_LOADCHAP_NEED_BACK_PAGE = 352;
	public static final int MSG_LOADCHAP_DRAGGING = 353;
	public static final int MSG_LOADCHAP_GOTO_PERCENT = 354;
	public static final int MSG_LOADCHAP_GOTO_POSITION = 355;
	public static final int MSG_LOADCHAP_AUTOSCROLL_NEXT_PAGE = 356;
	public static final int MSG_LOADCHAP_AUTOSCROLL_BACK_PAGE = 357;
	// Cache chapter.
	public static final int MSG_DOWNLOAD_CHAP = 360;
	public static final int MSG_DOWNLOAD_CHAP_SCROLL = 361;
	public static final int MSG_DOWNLOAD_CHAP_SCROLL_NOW = 362;
	public static final int MSG_CACHE_STATUS = 363;
	// Open book.
	public static final int MSG_BOOKOPEN_START = 400;
	/**
	 * The open-book codes run 400–403, with START at 400 and the two failure kinds at 402 and 403.
	 */
	public static final int MSG_BOOKOPEN_SUCESS = 401;
	public static final int MSG_BOOKOPEN_FAIL = 402;//加载失败
	public static final int MSG_BOOKOPEN_FAIL_NOSUPPORT = 403;//不适用
	
	/** Online operation. **/
	
	// Javascript.
	public static final int MSG_ONLINE_JAVASCRIPT_LOAD_URL = 100;
	/**
	 * The script codes use 100–101. The chapter and file-list codes then run from 110 to 133
	 * without gaps.
	 */
	public static final int MSG_ONLINE_LOAD_CANCAL = 101;
	
	// Chapter. 
	public static final int MSG_ONLINE_CHAP_OPEN = 110;
	public static final int MSG_ONLINE_CHAP_DOWNLOAD_FINISH = 111;
	/**
	 * The parse error is 250, outside the 110–124 chapter run and between the bookshelf (200s) and
	 * draw (300s) bands.
	 */
	public static final int MSG_ONLINE_CHAP_PARSE_ERROR = 250;
	public static final int MSG_ONLINE_CHAP_DOWNLOAD_ERROR = 112;
	public static final int MSG_ONLINE_CHAP_LIST_FINISH = 113;
	public static final int MSG_ONLINE_CHAP_LIST_ERROR = 114;
	public static final int MSG_ONLINE_HIDE_ERROR_PAGE = 115;
	public static final int MSG_ONLINE_CHAP_HAVE_NEW = 116;
	public static final int MSG_ONLINE_CHAP_CACHE_STOP_FEE = 117;
	public static final int MSG_ONLINE_CHAP_CACHE_STOP_NET = 118;
	public static final int MSG_ONLINE_PACK_DOWNLOAD_ERROR = 119;
	public static final int MSG_ONLINE_EBK3_DOWNLOAD_ERROR = 120;
	public static final int MSG_ONLINE_EBK3_DOWNLOAD_RECV = 121;
	public static final int MSG_ONLINE_EBK3_DOWNLOAD_FINISH = 122;
	public static final int MSG_ONLINE_EBK3_DOWNLOAD_TIP = 123;
	public static final int MSG_ONLINE_EBK3_DOWNLOAD_STATUS = 124;
	/**
	 * This one is 140, above the file-list run that ends at 133.
	 */
	public static final int MSG_ONLINE_EBK3_DOWNLOAD_FINISH_COVER = 140;
	
	// The file list.
	public static final int MSG_ONLINE_FILE_DOWNLOAD_ERROR = 125;
	/**
	 * These continue the chapter numbering at 125, so chapter and file codes together span
	 * 110–133.
	 */
	public static final int MSG_ONLINE_FILE_DOWNLOAD_RECV = 126;
	public static final int MSG_ONLINE_FILE_DOWNLOAD_FINISH = 127;
	public static final int MSG_ONLINE_FILE_LIST_UPDATE = 128;
	public static final int MSG_ONLINE_FILE_DOWNLOAD_IMAGE_FINISH = 129;
	public static final int MSG_ONLINE_FILE_FINISH = 130;
	public static final int MSG_ONLINE_FILE_LIST_UPDATE_ERROR = 131;
	public static final int MSG_ONLINE_FILE_LIST_START = 132;
	public static final int MSG_ONLINE_FILE_SKIN_UPDATE = 133;

	// Update program.
	public static final int MSG_ONLINE_APP_DOWNLOAD_ERROR = 150;
	/**
	 * The program-update codes run 150–153, and the version-check codes follow at 170–173.
	 */
	public static final int MSG_ONLINE_APP_DOWNLOAD_START = 151;
	public static final int MSG_ONLINE_APP_DOWNLOAD_RECV = 152;
	public static final int MSG_ONLINE_APP_DOWNLOAD_FINISH = 153;
	
	//更新程序判断
	public static final int MSG_ONLINE_UPDATE_NAVI = 173;
	public static final int MSG_ONLINE_APP_NOT_HAVE_NEW_VERSION = 170;
	public static final int MSG_ONLINE_APP_HAVE_NEW_VERSION = 171;
	public static final int MSG_ONLINE_APP_VERSION_CHECK_ERROR = 172;

	
	// Charge app. 
	public static final int MSG_ONLINE_FEE_SHOW_ORDER = 600;
	/**
	 * The charge codes fill 600–615 across this and the next two groups, and the account codes go
	 * on at 620–621.
	 */
	public static final int MSG_ONLINE_FEE_SUCCESS = 601;
	public static final int MSG_ONLINE_FEE_FAIL = 602;
	public static final int MSG_ONLINE_FEE_CANCEL = 603;
	public static final int MSG_ONLINE_FEE_START_DOWNLOAD = 604;
	public static final int MSG_ONLINE_FEE_SEND_CONFIRM = 605;
	public static final int MSG_ONLINE_FEE_SMS_SEND_NEXT = 606;
	public static final int MSG_ONLINE_FEE_BACKGROUND_SUCCESS = 607;
	public static final int MSG_ONLINE_FEE_SHOW_PAGE = 608;
	// Huafubao.
	public static final int MSG_ONLINE_FEE_SHOW_HUAFUBAO = 609;
	public static final int MSG_ONLINE_FEE_HUAFUBAO_INSTALL = 610;
	// Zhifubao.
	public static final int MSG_ONLINE_FEE_SHOW_ZHIFUBAO = 611;
	public static final int MSG_ONLINE_FEE_ZHIFUBAO_INSTALL = 612;
	public static final int MSG_ONLINE_FEE_ZHIFUBAO_RESULT = 613;
	public static final int MSG_ONLINE_FEE_ZHIFUBAO_SUCCESS = 614;
	public static final int MSG_ONLINE_FEE_ZHIFUBAO_FAIL = 615;
	
	// Account of online management
	public static final int MSG_ONLINE_ACCOUNT_REGISTER_FINISH = 620;
	public static final int MSG_ONLINE_NET_RESOTRE_SUCCESS = 621;
	
	/** Local operation. **/
	public static final int SEARCH_LOCAL_BOOK = 0x00000001;
	/**
	 * Values 1–3 are the same as MSG_APP_INIT_FINISHED, MSG_APP_SHOW_TOAST and
	 * MSG_APP_SHOW_PROGRESS_DIALOG. A switch cannot tell these operation types and those messages
	 * apart if it receives both.
	 */
	public static final int DELETE_LOCAL_BOOK = 0x00000002;
	public static final int BOOK2SHELF_LOCAL_BOOK = 0x00000003;
	
	// Display mode.
	public static final int MODE_DISPLAY_EDIT = 0x1;
	/**
	 * The two display modes are 1 and 2, which also match SEARCH_LOCAL_BOOK and DELETE_LOCAL_BOOK.
	 * They are only distinct from each other.
	 */
	public static final int MODE_DISPLAY_NORMAL = 0x2;
	
	/**
	 * The local-file codes span 799–813. Only 801 is free in that range, and MSG_LOCAL_SEARCH_ITEM
	 * at 799 lies just below the directory error.
	 */
	public static final int MSG_LOCAL_DIR_ERROR = 800;
	public static final int MSG_LOCAL_SEARCH_ITEM = 799;
	public static final int MSG_LOCAL_SEARCH_OBSERVER_CREATE = 803;
	public static final int MSG_LOCAL_SEARCH_OBSERVER_DELETE = 804;
	public static final int MSG_LOCAL_SEARCH_OVER = 802;
	public static final int MSG_LOCAL_ADDFILE2SHELF_OVER = 805;
	public static final int MSG_LOCAL_DELETE_OVER = 806;
	public static final int MSG_LOCAL_SHOW_CURR_DRI = 807;
	public static final int MSG_LOCAL_SHOW_CHECKED = 808;
	public static final int MSG_LOCAL_SHOW_PROGRESS = 809;
	public static final int MSG_LOCAL_RUNNING = 810;
	public static final int MSG_LOCAL_APPLAY_IMAGE = 811;
	public static final int MSG_SEARCH_BOOK_NET_LOCAL_OVER = 812;
	public static final int MSG_LOCAL_SHOW_CURR_DRIING = 813;

	//cache cleaning
	public static final int MSG_SETTING_CLEAN_CACHE_SUCCESS = 900;
	
	//onlinemsg
	public  static final int MSG_SHOW_PRODLG = 1000;//显示进度Dialog
	/**
	 * This pairs with MSG_SHOW_PRODLG at 1000. Both are apart from the application-level progress
	 * codes 3–5.
	 */
	public  static final int MSG_HIDE_PRODLG = 1001;//隐藏进度Dialog
	
	/**
	 * The codes 2001–2005 are the highest band. The first three are used for two-point highlight
	 * adjustment, and the last two are results.
	 */
	public  static final int MSG_READ_HIGH_SINGLE_OUTSIZE = 2001;//调节单点的位置，横向超出屏幕
	public  static final int MSG_READ_HIGH_TWOPOINT_LEFT = 2002;// 调节b单点的位置，移动到a单点左边 调整a单点
	public  static final int MSG_READ_HIGH_TWOPOINT_RIGHT = 2003;// 调节a单点的位置移动到b单点的左边，调整a单点
	public  static final int MSG_SOFT_SET_RESOTRE_SUCCESS = 2004; //恢复成功
	public  static final int MSG_SOFT_SET_BACKUP_SUCCESS = 2005; //备份成功

	
	//本地SharedPreferences文件命名KEY
	public static final String KEY_FILE_LOCAL_SETTING_PATH = "localSettingPath";
	/**
	 * These are key strings and not numeric codes. Renaming one changes which stored entry is
	 * read.
	 */
	public static final String KEY_FILE_LOCAL_SETTING_IMAGE_PATH = "localSettingImagePath";
	public static final String KEY_LOCAL_LAST_BOOK_PATH = "LastlocalBookPath";
	public static final String KEY_FILE_LOCAL_SORT = "fileSortType";
	
	//多媒体操作文件
	public static final int MEDIATYPE_NONE = 49;
	/**
	 * The media types are 49–51, with MEDIATYPE_NONE at 49 as the lowest.
	 */
	public static final int MEDIATYPE_MP3 = 50;
	public static final int MEDIATYPE_AMR = 51;

}
