/*
 * Defines only public static final fields and no methods or state: int codes for book formats and
 * page-turn effects, byte codes for download kinds, string keys for stored settings, link
 * prefixes, and path fragments for last-page records. Every value is a constant expression, so the
 * Java compiler copies it into each class that reads it, and a changed value takes effect only
 * after those classes are recompiled. Codes within each group are distinct, but numbers repeat
 * across groups, so an int alone does not say which group it belongs to.
 */
package com.torbedor.componments.suck;

/**
 * The class has only the default constructor and no instance fields, so an instance holds nothing;
 * callers read members as CONSTANT.NAME.
 */
public class CONSTANT {

	// //////////////////////////////Path/////////////////////////////

	public static final String HUA_FU_BAO_APK = "huafubao.apk";

	/**
	 * Both file names have no directory part, so a caller must join a directory in front of them
	 * before using them as paths.
	 */
	public static final String ZHI_FU_BAO_APK = "alipay.apk";

	// /////////////////////////////////////////////////////////////

	// general information for books
	public static final int BOOKTYPE_TXT = 1;
	/**
	 * Book format codes run from 1 (TXT) through 13 (NET) with no gaps and no repeats, and 0 is
	 * not assigned, so an unset int field never reads as a real format.
	 */
	public static final int BOOKTYPE_UMD = 2;
	public static final int BOOKTYPE_CHM = 3;
	public static final int BOOKTYPE_HTM = 4;
	public static final int BOOKTYPE_OEB = 5;
	public static final int BOOKTYPE_IMG = 6;
	public static final int BOOKTYPE_PDB = 7;
	public static final int BOOKTYPE_EBK2 = 8;
	public static final int BOOKTYPE_EBK3_F = 9;
	public static final int BOOKTYPE_EBK3_O = 10;
	/**
	 * NONE is 11 and sits between real formats rather than at an end, so a range test such as type
	 * < BOOKTYPE_NONE also drops PDF (12) and NET (13).
	 */
	public static final int BOOKTYPE_NONE = 11;
	public static final int BOOKTYPE_PDF = 12;
	public static final int BOOKTYPE_NET = 13;

	/**
	 * Width 106 is larger than height 96, so this cover box is wider than it is tall; no unit is
	 * given with the numbers.
	 */
	public static final int COVER_WID = 106;
	public static final int COVER_HEI = 96;

	/**
	 * Android matches intent actions by exact string equality, so the sender and receiver of this
	 * broadcast must both use this exact text.
	 */
	public static final String BROADCAST_SMS_SEND_RESULT = "com.torbedor.iReader.smssendresult";

	// file download types
	public static final byte FILE_DOWN_TYPE_APK = 1;
	/**
	 * Download kinds are byte values 1 to 4, with APK at 1, so any new kind must stay within the
	 * byte range -128 to 127.
	 */
	public static final byte FILE_DOWN_TYPE_SKIN = 2;
	public static final byte FILE_DOWN_TYPE_FONT = 3;
	public static final byte FILE_DOWN_TYPE_PDF_PLUGIN = 4;

	/**
	 * This int version number goes with the string key on the next line; the key names an entry
	 * and this is the number to compare against it.
	 */
	public static final int DIR_TEMP_VERNUM = 1;
	// Preference for tempDir
	public static final String KEY_DIR_TEMP_VERSION = "dir_temp_version";

	// Preference for File
	public static final String KEY_FILE_LOCAL_SETTING_PATH = "localSettingPath";
	/**
	 * If values are stored under these KEY_ strings, a change to a literal's text, even to its
	 * letter case, leaves earlier saved values under the old name, so a field can be renamed but
	 * its literal should stay the same.
	 */
	public static final String KEY_FILE_LOCAL_SETTING_IMAGE_PATH = "localSettingImagePath";
	public static final String KEY_FILE_LOCAL_SORT = "fileSortType";

	// Preference for Local Recent Books
	public static final String KEY_LOCAL_LAST_BOOK_PATH = "LastlocalBookPath";
	public static final String KEY_LOCAL_LAST_COVER_PATH = "LastlocalCoverPath";

	// Preference for BookShelf
	public static final String KEY_BOOKSHELF_SELECTION = "BookShelfSelection";
	/**
	 * These literals spell "Shlef" exactly as the field names do, and every lookup must use that
	 * same text.
	 */
	public static final String KEY_BOOKSHLEF_CLASSLIST = "BookShlefClassList";
	public static final String KEY_BOOKSHLEF_CLASSNAME = "BookShlefClassName";

	// Preference for FileBrowser & recentList
	public static final String KEY_FILEBROWSER_FILTER_TYPE = "FileBrowserFilterType";
	public static final String KEY_FILEBROWSER_SORT_TYPE = "FileBrowserSortType";
	public static final String KEY_RECENTLIST_FILTER_TYPE = "RecentListFilterType";
	/**
	 * The lower-case "t" in this field name has no effect on lookups; only the literal
	 * "RecentListSortType" is the key text.
	 */
	public static final String KEY_RECENTLISt_SORT_TYPE = "RecentListSortType";

	// Preference and control for Recommend
	public static final String KEY_IS_SHOW_UPDATE_INFO = "IsShowUpdateInfo";
	public static final String KEY_VERSION_CHECK_DATE = "VersionCheckDate";
	public static final String KEY_VERSION_TIP_DATE = "VersionTipDate";
	public static final String KEY_VERSION_UPDATE_TYPE = "Version_Update_Type";
	public static final String KEY_VERSION_INFO = "VersionInfo";
	public static final String KEY_VERSION_URL = "VersionURL";
	public static final String KEY_FILE_DOWNLOAD_INIT = "FileDownloadInit";
	public static final String KEY_RECOMMEND_HAS_CLICKED = "RecommendClicked";

	// Preference and Control for Cover Flow
	public static final String KEY_DISABLE_COVER_FLOW = "DisableCoverFlow";
	public static final String KEY_DISABLE_SHELF_COVER = "DisableShelfCover";
	public static final String KEY_DISABLE_ONLINE_COVER = "DisableOnlineCover";
	public static final String KEY_DISABLE_ANIMATION = "DisableAntimation";

	public static final String KEY_NET_PUBLIC_SWITCH_DATE = "NetPublicSwitch";

	public static final String KEY_ONLINE_SHOW_IMAGE = "OnlineShowImage";

	// Preference for Login
	public static final String KEY_USERNAME = "UserName";
	public static final String KEY_PASSWORD = "Password";

	// for backup and restore
	public static final String KEY_URL_BACKUP = "Url_BackUp";
	public static final String KEY_URL_RESTORE = "Url_Restore";

	/**
	 * This key is just the two letters "AT", so any other entry with that text in the same store
	 * would share its slot.
	 */
	public static final String KEY_ACCOUNT_TOKEN = "AT";

	public static final String KEY_USERTYPE = "UserType";

	public static final String KEY_USERID = "UserID";

	public static final String KEY_ALIPAY_ACCESSCODE = "Alipayaccesscode";

	// Application
	public static final String KEY_GEN_ICON_TYPE = "IconType";
	public static final String KEY_GEN_BACKUP_PATH = "BackupPath";
	public static final String KEY_GEN_LAST_BROWSE_DIR = "LastBrowseDir";
	public static final String KEY_GEN_BOOK_LIBRARY = "BookLibrary";

	// Version
	public static final String KEY_VERSION = "iReader_version";
	public static final String KEY_VERSION_LASTEST = "VersionLastest";
	public static final String KEY_VERSION_APPID = "VersionAppID";

	// Reader
	public static final String KEY_READER_SKIN = "ReaderTheme";
	public static final String KEY_MAXREADMODE = "MaxReadMode";
	public static final String KEY_READ_MODE = "ReadMode";
	public static final String KEY_FONT_PATH = "FontPath";
	public static final String KEY_LINK_PREFIX_IREADER_APP = "iReaderApp://";
	public static final String KEY_LINK_PREFIX_IREADER_CHAP = "iReaderChap://";
	public static final String KEY_LINK_PREFIX_IREADER_AUDIO = "iReaderAudio://";
	public static final String KEY_LINK_PREFIX_IREADER_STORE = "iReaderStore://";
	public static final String KEY_LINK_PREFIX_IREADER_VIDEO = "iReaderVideo://";

	// Reader Plus
	public static final String PLUS_GO_MARKET = "goMarket";
	/**
	 * These are short command words rather than setting keys, and they differ from one another
	 * only in the word after "go".
	 */
	public static final String PLUS_GO_BOOKSTORE = "goBookstore";
	public static final String PLUS_GO_LOCAL = "goLocal";

	/***********************************************************************************/

	public static final String FILE_INTERNAL_BOOKS_VER = "file_internal_books_ver";

	/**
	 * Each internal file version pairs an int number with the string key after it: the text plugin
	 * is at 1 and the theme is at 2, and the two count independently.
	 */
	public static final int FILE_INTERNAL_PLUGIN_TXT_VERNUM = 1;
	public static final String FILE_INTERNAL_PLUGIN_TXT_VER = "file_internal_plugin_txt_ver";

	public static final int FILE_INTERNAL_THEME_VERNUM = 2;
	public static final String FILE_INTERNAL_THEME_VER = "file_internal_theme_ver";

	/**
	 * Page-turn effects are numbered 0 to 8 with NONE at 0, unlike book formats, which start at 1,
	 * so an unset int here means no effect.
	 */
	public static final int PAGE_TURNING_EFFECT_NONE = 0;
	public static final int PAGE_TURNING_EFFECT_HORIZONTAL_SCROLL = 1;
	public static final int PAGE_TURNING_EFFECT_VERTICAL_SCROLL = 2;
	public static final int PAGE_TURNING_EFFECT_HORIZONTAL_EXPAND = 3;
	public static final int PAGE_TURNING_EFFECT_VERTICAL_EXPAND = 4;
	public static final int PAGE_TURNING_EFFECT_REALBOOK = 5;
	public static final int PAGE_TURNING_EFFECT_FADEINOUT_SCROLL = 6;
	public static final int PAGE_TURNING_EFFECT_TO_NEXT_SCROLL = 7;
	public static final int PAGE_TURNING_EFFECT_TO_PRE_SCROLL = 8;
	
	
	// msg key
	public static final String KEY_NIGHT = "EnableNight";
	public static final String KEY_FULL_SCREEN_ENABLE = "FullScreenEnable"; // 全屏
	public static final String KEY_SCREEN_ORIENTATION = "ScreenOrientation"; // 屏幕方向
	public static final String KEY_KEEP_SCREEN_ON = "KeepScreenOn"; // 屏幕唤醒
	public static final String KEY_SCREEN_BRIGHTNESS = "ScreenBrightness"; // 屏幕亮度
	public static final String KEY_SCREEN_BRIGHTNESS_STEP = "ScreenBrightnessStep"; // 屏幕亮度滚动步长
	public static final String KEY_SHOW_OPTION_MENU_ENABLE = "ShowOptionMenu"; // 显示底部menu
	/**
	 * Hour and minute have separate keys, so a time such as 22:30 would be stored as 22 under
	 * ScreenOffHourKey and 30 under ScreenOffMinKey.
	 */
	public static final String KEY_SCREEN_OFF_HOUR = "ScreenOffHourKey";
	public static final String KEY_SCREEN_OFF_MIN = "ScreenOffMinKey";
	public static final String KEY_REST_INTERVAL = "RestInterval";
	/**
	 * These two literals use lower-case words joined by underscores, unlike the keys around them,
	 * and each must be matched exactly as written.
	 */
	public static final String HAS_MOVE_SDCARDBOOK_TO_SHELF_KEY = "sdcard_book_2_shelf";
	public static final String HAS_INSERT_BOOK_TO_DB_KEY = "book_2_db_insert";
	public static final String KEY_HAS_ADD_SHORTCUT = "HasAddShorCut";

	// Preference and control for Notification
	public static final String KEY_DISABLE_NOTIFICATION = "DisableNotification";

	// right setting桌面设置
	public static final String KEY_RIGHT_SIDE_ENABLE = "RightSideEnable";
	public static final String KEY_RIGHT_SIDE_WIDTH = "RightSideWidth";
	// Preference and Control for infoBar
	public static final String KEY_READ_LAYOUT_SHOWINFOBAR = "ShowInfoBar";

	// debug drawing areas
	public static final String KEY_ENABLE_DRAW_LINEAREA = "EnableDrawLineArea";
	public static final String KEY_ENABLE_DRAW_MARGINAREA = "EnableDrawMarginArea";
	public static final String KEY_ENABLE_DRAW_RENDERAREA = "EnableDrawRenderArea";
	public static final String KEY_ENABLE_DRAW_SECTAREA = "EnableDrawSectArea";

	/**
	 * This key names a chapter cache length; the literal is "Ebk3CacheChapLen", which is shorter
	 * than the field name.
	 */
	public static final String KEY_EBK3_ONLINE_CACHE_CHAP_SIZE = "Ebk3CacheChapLen";

	// reading settings
	public static final String KEY_READ_AUTOBRIGHTNESS = "AutoBrightness";
	public static final String KEY_READ_AUTOSCROLLMODE = "AutoScrollMode";
	public static final String KEY_READ_AUTOSCROLLSPEED = "AutoScrollSpeed";
	public static final String KEY_READ_BOOKEFFECTMODE = "BookEffectMode";
	public static final String KEY_READ_BRIGHTNESS = "Brightness";
	public static final String KEY_READ_CUSTOMLIGHTUPTIME = "CustomLightUpTime";
	/**
	 * This literal repeats the constant's own name, and KEY_READ_NIGHT_FILE uses
	 * "KEY_READ_NIGHT_PATH", so for both the literal, not the field name, is the text to match.
	 */
	public static final String KEY_READ_ENABLE_ANNOTATION = "KEY_READ_ENABLE_ANNOTATION";
	public static final String KEY_READ_ENABLE_AUTOSCROLL = "EnableAutoScroll";
	public static final String KEY_READ_ENABLE_CHMZOOM = "EnableChmZoom";
	public static final String KEY_READ_ENABLE_CUSTOMLIGHTUP = "EnableCustomLightUp";
	public static final String KEY_READ_ENABLE_FULLSCREENNEXTPAGE = "EnableFullScreenNextPage";
	public static final String KEY_READ_ENABLE_INDENT = "EnableIndent";
	public static final String KEY_READ_ENABLE_OPENGL = "EnableOpenGL";
	public static final String KEY_READ_ENABLE_REALBOOK = "EnableRealBook";
	public static final String KEY_READ_ENABLE_RESTMIND = "EnableRestMind";
	public static final String KEY_READ_ENABLE_SHOWBATTERYNUMBER = "EnableShowBatteryNumber";
	public static final String KEY_READ_ENABLE_SHOWBOTTOMINFOBAR = "EnableShowBottomInfoBar";
	public static final String KEY_READ_ENABLE_SHOWSYSBAR = "EnableShowSysBar";
	public static final String KEY_READ_ENABLE_SHOWTOPINFOBAR = "EnableShowTopInfoBar";
	public static final String KEY_READ_ENABLE_TWOPAGE = "EnableTwoPage";
	public static final String KEY_READ_FONTSIZE = "FontSize";
	public static final String KEY_READ_NIGHT_FILE = "KEY_READ_NIGHT_PATH";
	public static final String KEY_READ_RECORD = "ReadRecord";
	public static final String KEY_READ_RESTMINDTIME = "RestMindTime";
	public static final String KEY_READ_SCREEN_DIRECTION = "ScreenDirection";
	public static final String KEY_READ_SHOWLASTLINE = "ShowLastLine";
	public static final String KEY_READ_VOLUMEKEY = "VolumeKey";
	public static final String KEY_READ_USELAYOUT_FILE = "UseLayoutFile";
	public static final String KEY_READ_USESTYLE_FILE = "UseStyleFile";
	public static final String KEY_READ_USETHEME_FILE = "UseThemeFile";
	public static final String KEY_READ_USETHEME_TYPE = "UseThemeType";

	/**
	 * The style keys share no prefix in their literals; "ReadStyleRec" and "StyleName" are set
	 * apart only by the field names.
	 */
	public static final String KEY_READ_STYLE_SECTSPACE = "SectSpace";
	public static final String KEY_READ_STYLE_NAME = "StyleName";
	public static final String KEY_READ_STYLE_LINESPACE = "LineSpace";
	public static final String KEY_READ_STYLE_INDENTCHAR = "IndentChar";
	public static final String KEY_READ_STYLE_WEIGHT = "StyleWeight";
	public static final String KEY_READ_STYLE_THUMB = "StyleThumb";
	public static final String KEY_READ_STYLE_REC = "ReadStyleRec";

	public static final String KEY_READ_LAYOUT_NAME = "LayoutName";
	public static final String KEY_READ_LAYOUT_SHOWSYSBAR = "ShowSysBar";
	public static final String KEY_READ_LAYOUT_THUMB = "LayoutThumb";
	public static final String KEY_READ_LAYOUT_WEIGHT = "LayoutWeight";
	public static final String KEY_READ_LAYOUT_INFOBAR_HEIGHT = "InfoBarHEIGHT";
	/**
	 * Layout keys come in three parallel sets, One, Two and Scroll, each with a RealBook key plus
	 * eight margin and padding keys for left, right, top and bottom, 27 keys in all, so a new side
	 * or mode needs a key in every set.
	 */
	public static final String KEY_READ_LAYOUT_REALBOOK_ONE = "RealBookOne";
	public static final String KEY_READ_LAYOUT_REALBOOK_TWO = "RealBookTwo";
	public static final String KEY_READ_LAYOUT_REALBOOK_SCROLL = "RealBookScroll";
	public static final String KEY_READ_LAYOUT_MARGIN_L_ONE = "MarginLOne";
	public static final String KEY_READ_LAYOUT_MARGIN_R_ONE = "MarginROne";
	public static final String KEY_READ_LAYOUT_MARGIN_T_ONE = "MarginTOne";
	public static final String KEY_READ_LAYOUT_MARGIN_B_ONE = "MarginBOne";
	public static final String KEY_READ_LAYOUT_PADDING_L_ONE = "PaddingLOne";
	public static final String KEY_READ_LAYOUT_PADDING_R_ONE = "PaddingROne";
	public static final String KEY_READ_LAYOUT_PADDING_T_ONE = "PaddingTOne";
	public static final String KEY_READ_LAYOUT_PADDING_B_ONE = "PaddingBOne";
	public static final String KEY_READ_LAYOUT_MARGIN_L_TWO = "MarginLTwo";
	public static final String KEY_READ_LAYOUT_MARGIN_R_TWO = "MarginRTwo";
	public static final String KEY_READ_LAYOUT_MARGIN_T_TWO = "MarginTTwo";
	public static final String KEY_READ_LAYOUT_MARGIN_B_TWO = "MarginBTwo";
	public static final String KEY_READ_LAYOUT_PADDING_L_TWO = "PaddingLTwo";
	public static final String KEY_READ_LAYOUT_PADDING_R_TWO = "PaddingRTwo";
	public static final String KEY_READ_LAYOUT_PADDING_T_TWO = "PaddingTTwo";
	public static final String KEY_READ_LAYOUT_PADDING_B_TWO = "PaddingBTwo";
	public static final String KEY_READ_LAYOUT_MARGIN_L_SCROLL = "MarginLScroll";
	public static final String KEY_READ_LAYOUT_MARGIN_R_SCROLL = "MarginRScroll";
	public static final String KEY_READ_LAYOUT_MARGIN_T_SCROLL = "MarginTScroll";
	public static final String KEY_READ_LAYOUT_MARGIN_B_SCROLL = "MarginBScroll";
	public static final String KEY_READ_LAYOUT_PADDING_L_SCROLL = "PaddingLScroll";
	public static final String KEY_READ_LAYOUT_PADDING_R_SCROLL = "PaddingRScroll";
	public static final String KEY_READ_LAYOUT_PADDING_T_SCROLL = "PaddingTScroll";
	public static final String KEY_READ_LAYOUT_PADDING_B_SCROLL = "PaddingBScroll";

	public static final String KEY_READ_THEME_DAY_NAME = "DayThemeName";
	/**
	 * This literal is "ThemeWeight", without the "Day" that starts the literals of the other
	 * day-theme keys.
	 */
	public static final String KEY_READ_THEME_DAY_WEIGHT = "ThemeWeight";
	public static final String KEY_READ_THEME_DAY_THEMB = "DayThumb";
	public static final String KEY_READ_THEME_DAY_BGMP3 = "DayInfoBgMp3";
	public static final String KEY_READ_THEME_DAY_BGIMGPATH = "DayBgImgPath";
	public static final String KEY_READ_THEME_DAY_USEBGIMG = "DayUseBgImg";
	public static final String KEY_READ_THEME_DAY_BGCOLOR = "DayBgColor";
	public static final String KEY_READ_THEME_DAY_FONTCOLOR = "DayFontColor";
	public static final String KEY_READ_THEME_DAY_FONTFAMILY = "DayFontFamily";
	public static final String KEY_READ_THEME_DAY_INFOBGCOLOR = "DayInfoBgColor";
	/**
	 * The last day-theme keys cover the info bar's background colour, font colour and font family,
	 * which are kept apart from the main page colour and font keys above.
	 */
	public static final String KEY_READ_THEME_DAY_INFOCOLOR = "DayInfoFontColor";
	public static final String KEY_READ_THEME_DAY_INFOFFAMILY = "DayInfoFontFamily";
	
	// *****************************************************************************************//

	/*************************** for payment ****************************************************/
	public static final String ZHI_FU_BAO_PARTNER = "YOUR_ALIPAY_PARTNER_ID";
	public static final String ZHI_FU_BAO_SELLER = "YOUR_ALIPAY_SELLER_ID";
	public static final String ZHI_FU_BAO_RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";
	public static final String ZHI_FU_BAO_RSA_ALIPAY_PUBLIC = "YOUR_ALIPAY_RSA_PUBLIC_KEY";
	/************************************************************************************************/
	/************************** for last page head for differet types of format **************************/
	public static final String LASTPAGE_HEAD_UMD_IMG = "/UMD_c";
	public static final String LASTPAGE_HEAD_UMD_BYTE = "/UMD_byte_";
	public static final String LASTPAGE_HEAD_PDB_PAGE = "/PDB_page_";
	public static final String LASTPAGE_HEAD_PDB_RBYTE = "/PDB_rbyte_";
	public static final String LASTPAGE_HEAD_PDB_BYTE = "/PDB_byte_";
	/**
	 * The literal of LASTPAGE_HEAD_TXT_URL is "/TXT_page_", which uses the same "page" word as the
	 * PDB page head.
	 */
	public static final String LASTPAGE_HEAD_TXT_URL = "/TXT_page_";
	public static final String LASTPAGE_HEAD_TXT_BYTE = "/TXT_byte_";
	public static final String LASTPAGE_HEAD_EBK2_BYTE = "/EBK2_byte_";
	public static final String LASTPAGE_HEAD_EBK3_CHAPTER = "/EBK3_c_";
	/**
	 * This head and LASTPAGE_HEAD_EPUB_BYTE begin with "|" instead of "/", and "|b_" names no
	 * format, so these two lack the leading "/" that the other heads share.
	 */
	public static final String LASTPAGE_HEAD_EBK3_BYTE = "|EBK3_byte_";
	public static final String LASTPAGE_HEAD_EPUB_CHAPTER = "/EPUB_c_";
	public static final String LASTPAGE_HEAD_EPUB_BYTE = "|b_";
	/************************************************************************************************/

}
