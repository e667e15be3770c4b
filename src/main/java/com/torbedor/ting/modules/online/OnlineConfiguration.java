package com.torbedor.ting.modules.online;

import com.torbedor.componments.account.AccountRepo;
import com.torbedor.componments.account.TorbeDorAccount;
import com.torbedor.ting.base.DeviceData;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.account.TingAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 在线模块相关配置/工具方法集合
 */
public class OnlineConfiguration {

    /**
     * 出现在此list中的域名会被认为是合法域名，其url会被附加基本参数
     */
    private static final String[] lawfulUrls = new String[] { "3g-t.listen-app.example", ".reader-corp.example", ".book-portal.example" };

    /**
     * 配置由客户端模块组织的各tabs分区项
     */
    public static List<OnlinePartItemData> ConfiguredTabParts = new ArrayList<OnlinePartItemData>();

    /**
     * 配置默认的各tabs分区项
     */
    public static void setDefaultTabParts() {
        // Clearing first means a repeated call leaves the same five entries in this order instead
        // of appending duplicates.
        ConfiguredTabParts.clear();
        ConfiguredTabParts.add(new OnlinePartItemData("新上架", "http://audio.book-portal.example/new.php"));
        ConfiguredTabParts.add(new OnlinePartItemData("精选", "http://audio.book-portal.example/index.php"));
        ConfiguredTabParts.add(new OnlinePartItemData("分类", "http://audio.book-portal.example/category.php"));
        ConfiguredTabParts.add(new OnlinePartItemData("排行", "http://audio.book-portal.example/paihang.php"));
        ConfiguredTabParts.add(new OnlinePartItemData("专题", "http://audio.book-portal.example/zt.php"));
    }

    /**
     * 判断指定url是否是己方合法地址
     *
     * @param url 要判断的url
     * @return 合法：true，非法：false
     */
    private static boolean isLawful(String url) {
        boolean ret = false;
        // An empty host, as from a blank url or one that starts with a terminator such as "/path",
        // is never lawful.
        String host = extractHost(url);
        if (host.length() == 0) {
            return false;
        }

        for (int i = 0; i < lawfulUrls.length; i++) {
            String validUrl = lawfulUrls[i].toLowerCase(Locale.US);
            // Example: host "a.reader-corp.example" matches ".reader-corp.example" by suffix, but
            // bare "reader-corp.example" does not because the dot is part of the suffix;
            // "x.3g-t.listen-app.example" matches the dotless entry through the "." + entry check,
            // while "a3g-t.listen-app.example" does not.
            boolean matched = validUrl.startsWith(".") ? host.endsWith(validUrl)
                : (host.equals(validUrl) || host.endsWith("." + validUrl));
            if (matched) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * 取出url中的主机名（url可以不带协议头）
     *
     * @param url 要解析的url
     * @return 小写的主机名
     */
    private static String extractHost(String url) {
        // Trimming first keeps surrounding whitespace out of the host.
        String rest = url.trim();
        int schemeIx = rest.indexOf("://");
        if (schemeIx > 0) {
            boolean isScheme = true;
            for (int i = 0; i < schemeIx; i++) {
                char c = rest.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
                    isScheme = false;
                    break;
                }
            }
            if (isScheme) {
                rest = rest.substring(schemeIx + 3);
            }
        }

        // The host part ends at the earliest '/', '?', '#' or backslash, or at the end of the
        // string when none occurs.
        int end = rest.length();
        String terminators = "/?#\\";
        for (int i = 0; i < terminators.length(); i++) {
            int ix = rest.indexOf(terminators.charAt(i));
            if (ix >= 0 && ix < end) {
                end = ix;
            }
        }
        String authority = rest.substring(0, end);

        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        int colon = authority.indexOf(':');
        if (colon >= 0) {
            authority = authority.substring(0, colon);
        }

        return authority.toLowerCase(Locale.US);
    }

    /**
     * 找出指定url中基本参数的后续连接符，当已经存在base param后应使用&连接，否则使用?连接
     *
     * @param hasBaseParams 是否已经有base
     *            param
     * @return 后续连接符
     */
    private static String getParamDivider(boolean hasBaseParams) {
        // Once anything follows a "?", the second and later parameters must be joined with "&".
        return hasBaseParams ? "&" : "?";
    }

    /**
     * 为与平台交互的URL附加必要参数
     *
     * @param appendTo 基础url
     * @return 附加必要参数后的完整URL
     */
    public static String appendUrlBasicParamters(String appendTo) {
        // A url whose host is not lawful, including one with an empty host, is returned exactly as
        // given.
        String url = appendTo;
        if (isLawful(appendTo)) {
            // Whether a query already exists decides the first separator; each later append sets
            // hasParams so the parameters after it use "&".
            boolean hasParams = url.contains("?");

            // Each parameter is skipped when its name already occurs anywhere in the url as a
            // plain substring, so a value the caller already supplied is not appended a second
            // time.
            if (!url.contains("stuid")) {
                // 注入声听用户ID
                url += getParamDivider(hasParams) + "stuid=" + TingAccount.getShantingUserId();
                hasParams = true;
            }

            // usr, p1 and rgt are added together, and only when the account reports its data as
            // available; otherwise all three are left out and hasParams stays as it was.
            if (!url.contains("p1")) {
                TorbeDorAccount account = AccountRepo.getAccount();
                if (account.isDataAvaliable()) {
                    url += getParamDivider(hasParams) + "usr=" + account.getUserName();
                    url += getParamDivider(hasParams) + "p1=" + account.getUserId();
                    url += getParamDivider(hasParams) + "rgt=" + account.getUserType();

                    hasParams = true;
                }
            }

            if (!url.contains("p2")) {
                url += getParamDivider(hasParams) + "p2=" + DeviceData.p2;
                hasParams = true;
            }

            if (!url.contains("p3")) {
                url += getParamDivider(hasParams) + "p3=" + DeviceData.p3;
                hasParams = true;
            }

            if (!url.contains("p4")) {
                url += getParamDivider(hasParams) + "p4=" + DeviceData.p4;
                hasParams = true;
            }

            if (!url.contains("p5")) {
                url += getParamDivider(hasParams) + "p5=" + DeviceData.p5;
                hasParams = true;
            }

            if (!url.contains("p6")) {
                url += getParamDivider(hasParams) + "p6=" + DeviceData.p6;
                hasParams = true;
            }

            if (!url.contains("p7")) {
                url += getParamDivider(hasParams) + "p7=" + DeviceData.p7;
                hasParams = true;
            }

            if (!url.contains("p9")) {
                url += getParamDivider(hasParams) + "p9=" + DeviceData.p9;
                hasParams = true;
            }

            if (!url.contains("p16")) {
                url += getParamDivider(hasParams) + "p16=" + DeviceData.p16;
                hasParams = true;
            }

            if (!url.contains("p22")) {
                url += getParamDivider(hasParams) + "p22=" + DeviceData.p22;
                hasParams = true;
            }

            if (!url.contains("p23")) {
                // p23 is added with nothing after the '='.
                url += getParamDivider(hasParams) + "p23=" + "";
            }

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // make url absolute.
                url = "http://" + url;
            }
        }

        return url;
    }

    /**
     * 根据原始高、低清文件url，转换为“分享文件专用”包名的假连接url
     *
     * @param originFileUrl 文件原高清、低清url
     * @return 分享文件专用高、低清的url
     */
    public static String convertShareMp3Url(String originFileUrl) {
        // Both download hosts map to the same share host; replace changes every occurrence in the
        // string, not only the host part.
        return originFileUrl.replace("d.listen-app.example", "t.book-portal.example").replace("d-s.listen-app.example", "t.book-portal.example");
    }

    public static boolean isUrlCouldOpenInStore(String url) {
        // Plain prefix test: only http urls under these two roots qualify, so the https form of
        // the same address does not.
        return url.startsWith("http://audio.book-portal.example/") || url.startsWith("http://ah2.reader-corp.example/");
    }

    /**
     * 专用于维护各种与服务器API接口地址
     */
    public static class EndPoints {
        /**
         * 本地导航页Url
         */
        public static final String OnlineNavUrl = "file:///data/data/tiger.unfamous/inner_web/index.html";

        /**
         * 本地 关于
         */
        public static final String InnerAboutPage = "file:///data/data/tiger.unfamous/inner_web/about.html";

        /**
         * 远程 关于
         */
        public static final String RemoteAboutPage = "http://audio.book-portal.example/user2.php?&utpl=about";

        public static final String UserGuidePage = "http://audio.book-portal.example/user2.php?utpl=guide";

        public static final String DefaultBannerUri = "file:///data/data/tiger.unfamous/inner_web/user-bg.jpg";

        public static final String DefaultCoverUri = "file:///data/data/tiger.unfamous/inner_web/u-item-zl.png";

        public static final String BaseUrl = "http://audio.book-portal.example/";

        public static final String DefaultAvatarUrl = "http://localhost:9759/pkg_images/default_avatar";

        public static final String QueryUserInfo = BaseUrl + "user2.php";

        public static final String FetchSplash = BaseUrl + "api/api.php?act=pullpic";

        public static final String AutoRegisterUrl = BaseUrl + "user2.php?utpl=autoregister";

        /**
         * 音频文件下载地址
         */
        public static final String MediaDownload = "http://t.book-portal.example/media/";

        public static final String CheckUpgradeUrl = BaseUrl + "api/api.php?act=update";

        public static String getQueryUserInfoUrl() {
            // stuid is already in the query, so appendUrlBasicParamters skips it and joins the
            // remaining parameters with "&".
            return appendUrlBasicParamters(QueryUserInfo + "?stuid=" + TingAccount.getShantingUserId());
        }

        public static String getMediaDetailUrl(String platformId, String bookId) {
            return BaseUrl + "showinfo.php?id=" + bookId;
        }

        public static String getKeywordSearchUrl(String keyword) {
            // The keyword is appended verbatim; OnlineSearchActivity encodes it with
            // UrlParamsToolkit.tryEncode before calling.
            return BaseUrl + "search/result.php?keyword=" + keyword;
        }

        public static String getSearchHome() {
            return BaseUrl + "search/index.php";
        }

        public static String getMediaCommentsUrl(String platformId, String bookId) {
            return BaseUrl + "pl/?id=" + bookId;
        }

        public static String getNoticeNewsUrl() {
            return BaseUrl + "api/api.php?act=notice_new";
        }

        public static String getUserBoradcastUrl() {
            return BaseUrl + "api/api.php?act=user_broadcast";
        }

        /**
         * 获取媒体元数据查询地址
         *
         * @param bookId 在线端图书id
         * @return 媒体查询url
         */
        public static String getMediaMetaQueryUrl(String bookId) {
            return BaseUrl + "api/api.php?act=bookinfo&id=" + bookId;
        }

        /**
         * 获取指定book的指定章节信息
         *
         * @param bookId 书的ID
         * @param begin 开始章节index
         * @param end 结束章节index
         * @return 结果列表
         */
        public static String getChaptersInfo(String bookId, int begin, int end) {
            return BaseUrl + "api/api.php?act=musicpath&id=" + bookId + "&begin=" + begin + "&end=" + end;
        }

        /**
         * 意见反馈上报及意见状态获取api
         */
        public static String getFeedbackUrl() {
            return BaseUrl + "api/api.php?act=feedback";
        }

        /**
         * 获取动态tabs源地址
         *
         * @return 获取到的tabs信息源地址
         */
        public static String getDynamicTabsSource() {
            return BaseUrl + "api/api.php?act=nav";
        }

        /**
         * 获取指定book的目录及总集数信息api
         */
        public static String getBookUpdatedQueryUrl(List<String> books) {
            StringBuilder ret = new StringBuilder();

            ret.append(BaseUrl + "api/api.php?act=bookquery&fetch=Counts&id=");

            // Ids are joined by commas with no trailing comma: ["12", "34"] gives "...&id=12,34",
            // and an empty list leaves the url ending in "id=".
            for (int i = 0; i < books.size(); i++) {
                String bookId = books.get(i);
                ret.append(bookId);

                if (i != books.size() - 1) {
                    ret.append(",");
                }
            }

            return ret.toString();
        }

        /**
         * 拼接高清文件url
         *
         * @param downloadUrl 书id
         * @param filekey 章节index
         * @return 高清播放地址
         */
        public static String getMediaHighQualityFileUrl(String downloadUrl, String filekey) {
            return "http://t.book-portal.example/media/" + downloadUrl + "/high/" + filekey + "1.mp3";
        }

        /**
         * 把指定高清路径转换为低清路径
         *
         * @param url 高清播放地址
         * @return 低清播放地址
         */
        public static String alterToNormalQuality(String url) {
            // A url without "/high/" is only logged and returned unchanged.
            if (!url.contains("/high/")) {
                LogRoot.info("tr", "alterToNormalQuality:url is not high quality format, nothing converted..." + url);
            }
            else {
                // Only the last "/high/" collapses to a single "/", so ".../abc/high/51.mp3"
                // becomes ".../abc/51.mp3".
                int ix = url.lastIndexOf("/high/");
                String start = url.substring(0, ix);
                String end = url.substring(ix + "/high/".length());
                url = start + "/" + end;
            }

            return url;
        }

        public static boolean isHighQualityUrl(String url) {
            return url.contains("/high/");
        }

        /**
         * 把指定低清路径转换为高清路径
         *
         * @param url 低清播放地址
         * @return 高清播放地址
         */
        public static String alterToHighQuality(String url) {
            // Inserts "high" as a directory before the last path segment, reversing
            // alterToNormalQuality; a url with no '/' makes lastIndexOf return -1, and substring
            // then throws.
            if (!url.contains("/high/")) {
                int ix = url.lastIndexOf("/");
                String start = url.substring(0, ix);
                String end = url.substring(ix);
                url = start + "/high" + end;
            }

            return url;
        }

        /**
         * 将【当前质量】指定【播放url】转换为【下载质量】指定【播放url】
         * @param currentQuality 0为低清，其他为高清
         * @param url 要转换的播放url
         */
        public static String alterCurrentQualityMediaUrl(int currentQuality, String url) {
            // Any non-zero quality, negative values included, selects the high quality form.
            return currentQuality == 0 ? alterToNormalQuality(url) : alterToHighQuality(url);
        }

        /**
         * 指定url是否是本机局域网提供的平台文件地址
         *
         * @param url url地址
         * @return 是否是平台局域网地址
         */
        public static boolean isLocalResource(String url) {
            return false;
        }

    }

}
