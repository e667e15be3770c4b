/*
 * Holds the endpoint strings the app requests and builds signed request URLs from them.
 * appendURLParam checks the host of a URL against a fixed set of fragments. If it matches, it adds
 * the account query part from AccountRepo and passes the result to appendUrlSign, which adds the
 * session id and a signature. getUrlSign returns that signature on its own. hostOf isolates the
 * host, so text in a path or query cannot trigger the match. Some fields are non-final statics, so
 * other code can reassign them at run time.
 */
package com.torbedor.componments.suck;

import com.torbedor.componments.account.AccountRepo;
import com.torbedor.ting.base.UrlParamsToolkit;

public class URL
{

    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = "";
    public static String BOOK_CHAP_DOWNLOAD_URL = "http://ah2.readerco.example/r/dl_dyn?type=9";

    public static String PUSH_APP_CALLBACL_URL = "http://ah2.readerco.example/zybook/u/p/app.php?key=AR&action=appdownloadCallback";
    public static final String URL_ALIPAY_LOGIN = "http://ah2.readerco.example/zybook/u/p/api.php?Act=alipayLogin";
    public static String BOOK_CHAP_DOWNLOAD_URL_TMP = "http://ah2.readerco.example/r/download?type=2&pr=0&price=0&feeUnit=20&isCloud=1";
    /**
     * Many constants below are built by joining a base host string with a path, so changing a base
     * changes every constant built from it.
     */
    public static final String URL_BASE_PHP = "http://ah2.readerco.example";
    
    
    public static final String THREE_PUSH_URL = "three://push/getui";
    
    public static final String URL_BASE_MSG = "http://ah2.readerco.example";

    public static final String URL_MSG_BASE = "http://msg.readerco.example";
    public static final String URL_SERVICE_NOTICE = URL_MSG_BASE + "/zybook/u/p/api.php?key=4U5&Act=UC2BusiAll&action=getAdviceInfo";
    public static final String URL_BASE_IMG = "http://img.readerco.example";
    public static final String URL_BASE_R = "http://ah2.readerco.example";
    public static final String URL_BASE_OLD_R = "http://android.readerco.example";
    
    public static final String URL_VERSION_UPDATE  = URL_BASE_OLD_R + "/android/?key=1T1&j=1&p=5";

    public static final String URL_EXP_DOWN = "http://192.168.6.17:41000/behavior/readExp/getUserReadExp";
    public static final String URL_EXP_UPLOAD = "http://192.168.6.17:41000/behavior/readExp/upload";

    public static final String URL_API = "http://ah2.readerco.example/zybook/u/p/api.php";

    public static final String URL_CPS_TXT_FEATURE = URL_BASE_PHP + "/zybook/u/p/api.php?Act=txtRecommend";
    public static final String URL_BOOKSHELF_GUESS = URL_BASE_PHP + "/zybook/u/p/api.php?Act=sideGuess&pk=SE";
    public static final String URL_BOOKSHELF_SILDE= URL_BASE_PHP + "/r/sidebar/dl_sidebar?type=10";
    public static final String URL_RECOMMEND = "http://desk.readerco.example/zybook/u/p/api.php?Act=shelfRecommend&pk=ps";
    public static final String URL_SYS_BASE = "http://sys.readerco.example";
    public static final String URL_SYS_INIT = URL_SYS_BASE + "/zybook/u/p/api.php?Act=sysini2";
    public static final String URL_CHAP_BASE = "http://cpt.readerco.example";

    public static final String URL_CHAP_LIST_NEW 	= URL_CHAP_BASE + "/zybook/u/p/api.php?Act=getChapterListVersion&dt=xml";


    /**
     * Ends with an empty bid= value, so the book id has to be appended to the end of this string.
     */
    public static final String URL_CHAP_FEE = URL_BASE_PHP + "/zybook/u/p/order.php?Act=getOrderTmpInfo&bid=";
    public static final String URL_BOOK_STATUS = URL_BASE_PHP + "/zybook/u/p/api.php?Act=getBookStatus&bookId=";

    public static final String CLOUD_URL_BASE = "http://icloud.readerco.example";

    public static final String GET_ClOUD_BOOK_VERSION= CLOUD_URL_BASE + "/cloud/storage/getUserDataVer";
    public static final String GET_CLOUD_BOOKITEM_LIST = CLOUD_URL_BASE + "/cloud/storage/getUserBookList";
    public static final String UPLOAD_LOCAL_BOOK_CLOUD = CLOUD_URL_BASE + "/cloud/storage/uploadData";
    public static final String GET_CLOUD_BOOKINFO = CLOUD_URL_BASE + "/cloud/storage/downloadData";
    public static final String DELETE_CLOUD_BOOK = CLOUD_URL_BASE + "/cloud/storage/delUserCloudBook";




    /**
     * The entries are the same addresses as URL_ONLINE_HOMEPAGE, URL_ONLINE_CATEGORY,
     * URL_ONLINE_RANK, URL_ONLINE_ACCOUNT and URL_ONLINE_SEARCH, in that order, but written as
     * separate literals, so editing one does not update the other.
     */
    public static final String[] URL_ONLINE_NAVI = new String[]{
            "http://ah2.readerco.example/zybook/u/p/book.php?key=4B4",
            "http://ah2.readerco.example/zybook/u/p/book.php?key=1K1",
            "http://ah2.readerco.example/zybook/u/p/book.php?key=1P1",
            "http://ah2.readerco.example/zybook/u/p/user.php?key=1U1",
            "http://ah2.readerco.example/zybook/u/p/search.php?key=1S1"};

    public static final String URL_ACCOUNT_UP	= URL_BASE_PHP + "/zybook/u/p/api.php?Act=safe26Entry";

	public static final String URL_AUTO_REGISTER	= URL_BASE_PHP + "/zybook/u/p/api.php?Act=autoRegister";

    public static final String URL_ONLINE_ACCOUNT   = URL_BASE_PHP + "/zybook/u/p/user.php?key=1U1";
    public static final String URL_ONLINE_CATEGORY  = URL_BASE_PHP + "/zybook/u/p/book.php?key=1K1";
    public static final String URL_ONLINE_RANK		= URL_BASE_PHP + "/zybook/u/p/book.php?key=1P1";
    public static final String URL_ONLINE_HOMEPAGE  = URL_BASE_PHP + "/zybook/u/p/book.php?key=4B4";
    public static final String URL_ONLINE_SEARCH	= URL_BASE_PHP + "/zybook/u/p/search.php?key=1S1";
    public static final String URL_ONLINE_SEARCH_KEYWORD	= URL_BASE_PHP + "/zybook/u/p/api.php?Act=searchKeyword&keyword=";

    public static final String URL_MORE_BOOK		= URL_BASE_PHP + "/zybook/u/p/book.php?key=130B";
    public static final String URL_HISTORY 			= URL_BASE_PHP + "/zybook/u/p/history.php?key=1U12";
    public static final String URL_HEADER_DOWNLOAD  = URL_BASE_PHP + "/r/download?type=3&bid=";

    public static final String URL_FEEDBACK			= URL_BASE_PHP + "/zybook/u/p/api.php?key=1U9&Act=feedback";
    public static final String URL_MY_FEEDBACK		= URL_BASE_PHP + "/zybook/u/p/feedback.php?key=1U9&random=1";
    public static final String URL_MY_FINDBOOK		= URL_BASE_PHP + "/zybook/u/p/feedback.php?key=1U10&random=1";
    public static final String URL_FIND_BOOK		= URL_BASE_PHP + "/zybook/u/p/api.php?key=1U10&Act=findBook";
    public static final String URL_FIND_ERROR		= URL_BASE_PHP + "/zybook/u/p/api.php?key=1U11&Act=findError";

    public static final String URL_MARKET			= URL_BASE_PHP + "/zybook/u/p/api.php?Act=sideApp";

    public static final String URL_COVER_DOWNLOAD 	= URL_BASE_IMG + "/i/f/jpg/100125/";

    public static final String URL_DOWN_XINHEI 	    = URL_BASE_PHP + "/zybook/u/s/font/3.otf";

	public static final String URL_FILE_DOWNLOAD_LIST = URL_BASE_PHP + "/zybook/u/p/api.php?Act=getSource&type=";

	public static final String URL_LBS = URL_BASE_PHP + "/zybook/u/p/lbs.php?action=index";

    public static final String MSG_URL_SOFT_PAGE = "local://SoftPage";
    public static final String MSG_URL_SOFT_DOWN = "local://SoftDown";
    public static final String MSG_URL_CHECKONLINE = "local://CheckUpdateOnline";
    
    public static final String MSG_URL_CHECKSOFTUPDATE = "local://SoftUpdateCheck";
    public static final String CHECK_ACCOUNT_UPDATE  =  URL_BASE_PHP + "/zybook/u/p/api.php?Act=getUserUpdateStatus&key=1U1";
    
    /**
     * Neither field has an initializer, so both stay null until assigned; appendURLParam turns a
     * null into an empty string.
     */
    public static String backupUrl;
    public static String restoreUrl;
    
    // Adds account parameters and a signature to URLs pointing at the service's own hosts
    public static String appendURLParam(String baseURL)
    {
        // A null input becomes an empty string and gets no parameters or signature.
        String url = baseURL;
        if (url == null)
            url = "";
        else if (url.indexOf("&p2=") <= 0
                && (hostOf(url).indexOf("readerco") >= 0 || hostOf(url).indexOf("203.0.113.10") >= 0 || hostOf(url).indexOf("203.0.113.20") >= 0
                        || hostOf(url).indexOf("192.168.6") >= 0
                        || hostOf(url).contains("shanting")
                ))
        {
            
        	// Uses '&' if a query string already exists, otherwise starts one with '?', so the
        	// account part always lands inside the query.
        	if (url.indexOf('?') >= 0)
                url += "&" + AccountRepo.getUrlParamPart();
            else
                url += "?" + AccountRepo.getUrlParamPart();

            // Signing runs after the account part is appended, so the signature covers those
            // parameters too.
            url = appendUrlSign(url);
        }
        return url;
    }

	private static String hostOf(String url) {
		int start = url.indexOf("://");
		start = start < 0 ? 0 : start + 3;
		int end = start;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0)
			end++;
		String authority = url.substring(start, end);
		return authority.substring(authority.lastIndexOf('@') + 1);
	}

	/**
	 * Always appends with '&', so the input is expected to already hold a query string. Without a
	 * token, both zysid and zysign are appended with empty values, and a null input is returned as
	 * null.
	 */
	public static String appendUrlSign(String baseUrl) {
		String url = baseUrl;
		if (url == null) {
			url = null;
		} else if (! AccountRepo.hasToken()) {
			url += "&zysid=";
			url += "&zysign=";
		} else {
			// The signature is computed over the URL before zysid and zysign are added, then
			// passed through UrlParamsToolkit.tryEncode before being placed in the query.
			String sign = UrlParamsToolkit.tryEncode(AccountRepo.sign(url));
			url += "&zysid=" + AccountRepo.getSessionid();
			url += "&zysign=" + sign;
		}
		return url;
	}
	
	/**
	 * Computes the same signature value as appendUrlSign but returns it alone: null for a null
	 * input, and an empty string when there is no token.
	 */
	public static String getUrlSign(String baseUrl) {
		String url = baseUrl;
		if (url == null) {
			url = null;
		} else if (! AccountRepo.hasToken()) {
			url = "";
		} else {
			url = UrlParamsToolkit.tryEncode(AccountRepo.sign(url));
		}
		return url;
	}
}
