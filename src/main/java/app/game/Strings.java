/*
 * Holds shared static game data: Vietnamese UI text tables, colour tables, a key code list, fixed
 * identifier strings, and font and layout settings. Loading the class runs the static block, which
 * calls Static.regClass and then initialize. initialize fills every field, so all tables and
 * scalars hold their defaults once class initialization finishes. Every member is public and
 * static, so each reader sees the same objects. The tables are read by position, so the order of
 * entries is what callers rely on, not their text.
 */
package app.game;

import javax.microedition.lcdui.Font;

/**
 * Every member is static and there is no instance state, so all access goes through the class
 * name.
 */
public class Strings {
    /**
     * This has no declared initializer, so the value initialize copies from the font's height
     * stays in place. It always equals fontHeight after initialize.
     */
    public static int lineHeight;

    /**
     * Set to 200 by initialize. It starts at the default 0 until the static block runs.
     */
    public static int buttonHeight;
    public static int frameTime;

    /**
     * These initializers run before the static block because they appear above it in the source. A
     * declaration with an initializer moved below the block would overwrite initialize's value
     * with 0 or null.
     */
    public static int fontHeight = 0;
    /**
     * Reset to 0 by each call to initialize.
     */
    public static int pageIndex = 0;

    /**
     * Its value does not appear in themeColors, while borderColor, panelColor and highlightColor
     * equal entries 1 to 3 of themeColors row 0.
     */
    public static int bannerColor = 0;
    public static int borderColor = 0;
    public static int panelColor = 0;
    public static int highlightColor = 0;
    /**
     * Declared as short, so any assigned value must fit in 16 bits; initialize sets 3.
     */
    public static short borderWidth = 0;
    /**
     * Set to 120 by initialize; nothing here checks values against it.
     */
    public static int sizeLimit = 0;
    /**
     * Stays null until initialize runs. lineHeight and fontHeight are derived from it, so it must
     * be assigned first.
     */
    public static Font font = null;

    /**
     * Cleared again on every call to initialize, together with running and labelsEnabled.
     */
    public static boolean autoMode = false;
    /**
     * Turns on the numeric labels that Unit.buildLabel writes; off after initialize().
     */
    public static boolean labelsEnabled = false;
    /**
     * Reset to 0 by initialize.
     */
    public static int mode = 0;
    /**
     * Because the field is volatile, a write from one thread is seen by a later read in another,
     * for example a loop that polls it to stop. initialize writes false.
     */
    public static volatile boolean running = false;

    /**
     * Holds 7 rows of 4 ints each. colorNames also has 7 entries, so a row index and a colour-name
     * index can share one range.
     */
    public static int[][] themeColors = null;
    /**
     * Labels are fetched by index, so empty entries keep later positions stable. Inserting or
     * removing an entry shifts every later index.
     */
    public static String[] menuLabels = null;
    /**
     * Element i begins with the digit i, followed by that key's letters in upper and lower case.
     */
    public static String[] digitLetterMap = null;

    /**
     * The eleven identifier strings below are all distinct, so no two uses of them share one name.
     * initialize assigns each of them.
     */
    public static String netSetKey;
    public static String systemSetKey;
    public static String registerKey;
    public static String loginSecureKey;
    public static String loginKey;
    public static String coverPngKey;
    public static String coverIndexKey;
    public static String dataKey;
    public static String recordKey;
    public static String autoAddKey;
    public static String fengBaoKey;


    /**
     * Holds the 26 lowercase letters followed by the 10 digits, so indexOf gives 0 to 25 for a
     * letter, 26 to 35 for a digit, and -1 for anything else, such as an uppercase letter.
     */
    public static String charset = null;
    public static String[] colorNames= null;

    /**
     * Read by index, like the other tables.
     */
    public static String[] pathSegments = null;


    /**
     * Stored as bytes, so every code must lie in -128 to 127.
     */
    public static byte[] keyCodes = null;
    /**
     * Paired by value with flagColors: flagColors[1] equals paletteColors[8].
     */
    public static int[] paletteColors = null;

    /**
     * Many entries are empty so that later messages keep fixed indices. Blanking an entry is safe
     * for the indices; deleting it is not.
     */
    public static String[] messages = null;

    /**
     * Holds 8 tags, the last of which has a different form from the bracketed ones.
     */
    public static String[] prefixTags = null;
    /**
     * The first entry is 0 and the second is the same value as paletteColors[8].
     */
    public static int[] flagColors = null;

    /**
     * Like menuLabels, this is addressed purely by position and padded with empty strings.
     */
    public static String[] secondaryLabels = null;

    static {
        // Static.regClass runs before initialize, so any code it reaches still sees these fields
        // at their declared initial values, not the filled tables.
        Static.regClass(31);
        // After this call, the fields above hold their default values.
        initialize();
    }

    /**
     * Each call allocates new arrays and a new Font reference. Any code that kept a reference to
     * an old array keeps seeing the old contents, and changes made to it are not carried over.
     * Calling it again restores every scalar and flag to its default.
     */
    public static void initialize() {
        // Some labels occur twice ("Đạo cụ", "Xoá", "Huỷ", "Quên"), so a search by text returns
        // the first index, never the second.
        menuLabels = new String[]{"Đặt cược", "Quay lại", "Kiểm tra", "Sử dụng",
                "Bang khác", "Vứt", "Xác nhận", "Cất", "Lấy", "Mua", "Bán",
                "Công cáo bang", "Nói thầm", "Tuyệt giao", "Danh sách đen",
                "Tôn chỉ", "Lương", "Danh vọng phe", "Lĩnh ngộ", "Tháo",
                "Giao dịch", "Phục chế", "Tổ đội", "Bạn", "Chặn", "Huỷ",
                "Học", "Thăng cấp", "Nghiên cứu", "Kiến tạo", "Tấn công",
                "Nhiệm vụ hoạt động", "Pháp bảo", "Đạo cụ",
                "Triệu hoán", "Bắt thú", "Phòng ngự", "Tự động",
                "Chạy trốn", "Môn phái", "Đặc biệt", "Xoá", "Cạnh tranh",
                "Kiểm tra vật phẩm", "Kiểm tra đối phương", "Thêm",
                "Đề nghị", "Đạo cụ", "Nguyên liệu", "Thú nuôi",
                "Thương thành xu", "Công nghệ", "Bổ nhiệm", "Khai trừ",
                "Tiếp nhận", "Không nhận", "Chủng tộc", "Liên hệ", "Chat",
                "Giúp", "Học trò", "Phím", "Đẩy", "Thông tin nhân vật",
                "Nhường ngôi", "Quên", "Hạ", "Bảo khố bang",
                "Thông tin lãnh địa", "Thị vệ",
                "Ô trống hành trang không đủ", "Theo dõi", "Điểm hoá",
                "Cơ bản", "Trao đổi", "Xếp vào", "Lấy ra", "Phe cánh",
                "Vào bang", "Tự động tìm đường", "Nhiệm vụ",
                "Tìm đường bản đồ", "Thiết lập hệ thống", "",
                "Tìm kiếm", "Bạn bè", "Chất lượng hình ảnh",
                "Đổi mục tiêu", "Trên", "Dưới", "Trái", "Phải",
                "Tấn công tinh lương", "Pháp thuật", "Võ học",
                "Thiết lập", "Cao nhất", "", "Không hiệu quả", "Chưa mở",
                "Thoát bang", "Chiêu thức", "Nội công", "Tin", "Tuyệt học",
                "Quản lý bang", "Hành trang", "Thuộc tính", "Sửa tên",
                "Phóng sinh", "Sinh hoạt", "Thú cưỡi", "Trao trả", "So sánh",
                "Xoá", "Quan hệ xã hội", "Khu vực", "Đặc kĩ",
                "Đấu võ", "Hướng dẫn giang hồ", "Tạm thời",
                "Vật phẩm", "Thành viên", "", "Đường chéo",
                "Đường thẳng", "Xanh nước biển", "Vàng sáng",
                "Than chì", "Cát vàng", "Xanh sẫm", "Đỏ tươi",
                "Nạp thẻ", "Du khách đăng ký", "Ngân lượng", "Gỗ",
                "Đá", "Thiết khoáng", "Tinh khoáng", "Hắc hoả", "Lấy hết",
                "Đổi", "Huỷ", "Của cải", "Hoàn thành", "Tìm quái",
                "Quên", "Đổi thông đạo", "Người chơi"};
        // The six channel names appear as consecutive entries, and "Vào" occurs at three indices.
        // A lookup must use the intended index rather than the text.
        secondaryLabels = new String[]{"Cửa hàng", "Thu nạp thành viên", "Kho", "Đăng nhập",
                "Hành trang", "Chọn nhân vật", "Đấu giá", "Thuộc tính",
                "Tặng", "Chọn", "Chuộc", "Vào", "Thành tựu", "Thế giới",
                "Chức năng", "Kênh", "[Ấn]", "Người chơi xung quanh",
                "Danh sách NPC", "Nông trang", "Thiên tư", "Giới tính",
                "Thêm bạn", "Thêm danh sách đen", "Mở rộng", "Thu lại",
                "Đạo cụ sử dụng", "Bang phái", "Sôi nổi hằng ngày",
                "", "Chat", "", "Di chuyển (Trái)", "Di chuyển (Phải)",
                "Di chuyển (Trên)", "Di chuyển (Dưới)",
                "Đổi bảng phím tắt", "Ngồi", "Trạng thái",
                "Bản đồ thế giới", "Bạn nông trang",
                "Tên đội viên", "Danh sách đội ngũ",
                "Vật phẩm mới", "Châu báu", "Kì tài", "Thời trang",
                "Trang bị nhân vật", "Chiêu thức võ học",
                "Chi tiết kĩ năng", "Phản sư", "Thông tin vật phẩm",
                "Thị vệ thú cưỡi", "Quan hệ sư đồ",
                "Tìm khu vực", "Bái sư", "Nhận đệ", "Tạo",
                "Tự động", "Đội ngũ", "Kĩ năng sinh hoạt",
                "Đuổi", "Tăng", "Rời đội", "Kiểm tra cống hiến",
                "Nhận cống hiến", "Thực lực nhân vật",
                "Cụ thể phụ bản", "Mời", "Cụ thể hoạt động",
                "Nội lực", "Khí huyết", "Chân khí", "Kiểm tra đội",
                "Chi tiết hoạt động", "Ngoại giao", "Tài nguyên",
                "Xét duyệt", "Lịch sử", "Bạn thù", "Tự tạo", "Tưới",
                "Dẫn ra", "Nhiệm vụ có thể nhân",
                "Nhiệm vụ đã nhận", "Nhân vật",
                "Cao nhân điểm hoá", "Vào nông trang",
                "Bang phái bí thuật", "Chức năng hệ thống", "Xã giao nhanh",
                "Tìm kiếm", "Thông tin bang", "Độ thân mật",
                "Địa điểm", "Bị giết", "Phục thù", "Chế tạo",
                "Thu thập", "", "Vào", "Một giá", "ID", "Cụ thể nhiệm vụ",
                "Công xưởng bang", "Vào", "Công lao", "Danh hiệu", "Trao tặng",
                "Huỷ bỏ", "Trống", "Đen", "Lam", "", "", "", "", "", " điểm ngộ", "",
                "Kênh thế giới", "Kênh riêng", "Kênh đội", "Kênh bang",
                "Kênh khu vực", "Kênh phe", "", "", "", "Xin", "Tầm nhìn", "5 ô",
                "10 ô", "Toàn bộ", "", "", "", "", "", "", "Tự động uống thuốc",
                "Thất bại", "Đã dùng hết", "", "", "", "", "", "", "", "", "", "",
                "Thách đấu", "Tên", "", "Môn phái", "", "",
                "Nông trường trang viên", "", "", "", "", "Chưa xong", "", "", "", "",
                "Hệ thống", "Đăng xuất trò chơi", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "Xếp hạng", "Giết", "Cống hiến bang",
                "Tăng tốc tu luyện", "", "", "", "", "Công cáo hệ thống",
                "Thực lực", "", "", "", ""};

        // Six entries, all "/" except index 4, which holds a text label. Code that joins them all
        // must expect that entry.
        pathSegments = new String[]{"/", "/", "/", "/", "Wap tốc độ chậm", "/"};

        // Several messages contain markers such as "@#", "*0", "*2", "*3", "*9" or "_", and some
        // end or begin with runs of spaces. These must be kept as they are, because the text is
        // used exactly as stored. One sentence is split across two adjacent entries ("…hãy" and "s
        // sau gửi lại!"), so both parts must stay next to each other.
        messages = new String[]{"http://wap.gameportal.example",
                "Đội viên không thể sử dụng chức năng tìm quái tự động",
                "Khu vực này không thể sử dụng chức năng tìm quái tự động",
                "Kĩ năng này cần @# hồi xong mới có thể sử dụng!",
                "Các hạ không có yêu thú phù hợp, muốn trao trả 1 tiên tướng không?",
                "http://10.0.0.172:80", "*9Tên:*0",
                "Chỉ có đội trưởng mới có thể làm thao tác này!",
                "Chiêu thức này cần đạt trạng thái chỉ định mới có thể sử dụng.",
                ".png", "Xin lỗi, vật phẩm này không thể tách",
                "Mục tiêu đã chết!", "Bạn đã chết!",
                "Tạm thời chưa mở, hãy đợi!",
                "*0 là vật phẩm quý trọng, xác nhận vứt không?",
                "Mục tiêu không trong phạm vi kĩ năng!",
                "Bản đồ này không thể PK!",
                "Hãy nhập số lượng ngân lượng!",
                "Chọn mục tiêu sai!",
                "Bạn có xác nhận dẫn ra chân nguyen?", "Đóng",
                "Giản lược", "Chi tiết", "Toàn đồ", "Kinh nghiệm",
                "Lịch luyện", "Võ huân", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "Tự thân", "Mục tiêu",
                "Trạng thái không phù hợp, không thể sử dụng.",
                "Vật phẩm", "", "", "",
                "Xin lỗi, bạn chưa khoá vật phẩm giao dịch", "", "", "", "",
                "tử kinh mạch", "đả thông kinh mạch", "kiểm tra kinh mạch",
                "đả thông", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "Loại binh khí không phù hợp, không thể sử dụng kĩ năng này.",
                "Trạng thái hiện tại không thể sử dụng",
                "Không đủ!", "Đang hợp thành...", "[Mở]", "[Đóng]",
                "Đã đạt điểm mục tiêu, dừng tự động tìm đường",
                " dừng tự động tìm đường", "", "",
                "Không thể đến mục tiêu", "Tôi", "：", "với", "Bạn",
                "", "", "", "", "", "[100%]", "[75%]", "[50%]", "[25%]", "[0% Đóng]", "", "", "", "", "",
                "Mệnh cách", "", "", "", "", "", "", "", "Tin chat", "Hàng", "", "",
                "Thiết lập phím", "", "", "", "",
                "Không thể đến, hãy chọn khu vực khác!", "Cấp",
                "Vị trí", "Chọn bạn", "Nhập ID",
                "Hãy nhập ngân lượng muốn gửi",
                "Nhập ID một người chơi khác", "",
                "Chế tạo thành công!", "", "", "", "",
                "Chức năng chỉ có hiệu quả khi không tổ đội!", "", "",
                "", "", "", "", "", "", "", "Đợi lệnh", "Xuất chiến", "", "", "", "", "",
                "Trạng thái yếu, không thể xuất chiến!", "", "", "",
                "Nhập 1 tên mới:", "Tên không thể để trống!", "", "",
                "Có muốn giải tán đội không?",
                "Có muốn rời đội không?", "Bạn xác nhận đem    ",
                "Bạn xác nhận tăng    ", "", "", "",
                "Bạn xác nhận muốn xoá", "bạn hữu này không?", "", "", "",
                "", "", "Trang bị", "", "", "", "", "Sàng lọc", "Toàn bộ", "", "",
                "Đồ lục", "Đồ lam", "Đồ tím", "Đồ cam", "", "", "",
                "", "", "", "", "Hãy nhập số lượng chính xác!",
                "Bạn xác nhận lấy:_Giá khởi điểm:", "",
                "Hãy nhập giá chính xác!", "Thêm vật phẩm",
                "Nhập số lượng", "", "", "", "", "",
                "Trị số không đúng, hãy nhập lại!", "", "", "", "", "", "", "",
                "", "", "", "", "", "Giải tán", "", "", "*0 không?", "", "", "", "Nam", "Nữ", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "Khoá an toàn", "", "Ngân lượng mua*2", "",
                "Bạn xác nhận chi", "", "", "", "Thông tin gửi quá nhiều, hãy",
                "s sau gửi lại!", "", "", "", "", "", "", "", "Bạn cần điểm hoá:",
                "", "", "", "", "", "", "", "", "",
                "Sau khi nhường ngôi sẽ mất quyền kiểm soát bang, xác nhận chuyển ngôi bang chủ cho*3    ",
                "Bỏ nhiệm vụ này không?",
                "Hãy chọn vật phẩm thưởng",
                "    làm đội trưởng mới không?",
                "    Khai trừ khỏi đội?", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "Mời bạn vào",
                "Xác nhận nhận lời, quay lại cự tuyệt!",
                "    muốn kết minh với bản bang,", "", "", "",
                "Vật phẩm này không thể đấu giá hoặc giao dịch!", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Quan sát", "Ẩn",
                "Tự động mời", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "Net cao tốc", "", "", "", "", "", "", "", "", "", "",
                "Phiên bản không đúng, hãy tải bản mới nhất!", "", "",
                "", "", "Hãy nhập số lượng",
                "Mục tiêu không trong bản đồ hiện tại!",
                "Hãy nhập tài khoản mật khẩu", "Hãy nhập tài khoản,",
                "Hãy nhập mật khẩu", "",
                "Hãy nhập cấp chính xác từ 1-120", "Hãy nhập",
                "Tài khoản không thể để trống",
                "Tài khoản có kí tự phi pháp",
                "Mật khẩu không thể để trống",
                "Mật khẩu có kí tự phi pháp", "", "", "", "", "", "",
                "Tài khoản xu", "Tài khoản kim điều", "Xu", "Kim điều", "", "",
                "", "Thú nuôi xuất chiến không giao dịch", "",
                "Bạn đã tắt chức năng thách đấu, cần mở ngay không?",
                "", "", "", "",
                "Bạn xác nhận muốn đóng trò chơi, vào trang chủ không?",
                "Chọn máy chủ", "", "", "", "", "", "", "",
                "Bạn xác nhận muốn bán", "Giá bán", "", "", "", "", "",
                "Ngân lượng có thể nhận:",
                "Ngân lượng có thể lưu:",
                "Hãy nhập số ngân lượng",
                "Đội ngũ đã đầy!", "", "", "Chặn hoàn toàn",
                "Hiển thị bên mình", "Hiển thị bên địch",
                "Hiển thị toàn bộ", "Tên người chặn",
                "Nhân vật chặn",
                "Sau khi xoá nhân vật, tất cả thông tin không thể hồi phục, xác nhận xoá nhân vật hiện tại không?",
                "★Bang chủ", "Thiết lập hiển thị", "", "", "", "", "", "", "", "", "", "",
                "", "Giúp đỡ", "Liên hệ phục vụ", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "Trong chiến đấu đều có thể dùng", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "Hiển thị", "",
                "Ngân lượng không đủ!", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Tệ",
                "Cho vào vật phẩm muốn bán!", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "Trang bị nãy đã là cực phẩm", "", "",
                "", "", "", "", "Cấp thú nuôi ít nhất cần 20!", "",
                "Thú nuôi này đã cho vào bảng chính",
                "Thú nuôi này trong trạng thái xuất chiến, có xác nhận",
                "", "", "",
                "Chọn loại mục tiêu không đúng, hãy chọn lại mục tiêu",
                "Chạy trốn thành công!", "Chạy trốn thất bại!", "", "",
                "Thú nuôi cấp độ cao hơn 5 cấp không thể xuất chiến!",
                "", "", "", "", "", "", "", "", "", "Kí tự phi pháp, hãy nhập lại",
                "Đối phương tổ đội, xác nhận muốn mời thách đấu không?",
                "", "", "", "", "",
                "Đối phương tổ đội, xác nhận muốn PK không?",
                "Bạn ", " thăng cấp đến ", "", "", "", "", "", "", "", "", "", "", "",
                "Tài khoản hoặc mật khẩu nhập sai.", "", "", "", "",
                "Đăng kí tài khoản", "Đổi mật khẩu",
                "Vật phẩm này không thể vứt.", "",
                "*0 là vật phẩm quý, có muốn cho vào bảng giao dịch không?",
                "",
                "Tự động đi theo không thể sử dụng tự động tìm đường!",
                "Vật phẩm này không thể tặng!",
                "*0 là vật phẩm quý, xác nhận muốn tặng không?", "", "",
                "Bản đồ này không thể thao tác đội ngũ!", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "Mục tiêu không tồn tại!", "", "", "", "", "", "", "", "", "", "", "", "",
                "Đã thêm khoá", "Đã khoá",
                "Mật khẩu không chính xác, hãy nhập lại", "", "", ""};


        // Seven bracketed tags followed by one plain prefix, 8 in total.
        prefixTags = new String[]{"[Thế]", "[Riêng]", "[Đội]", "[Bang]", "[Khu]", "[Minh]", "[Doanh]", "Hệ thống:"};

        // The 7 names match the 7 rows of themeColors in count.
        colorNames = new String[] {"Đen", "Vàng đất", "Đỏ", "Phấn hồng", "Đỏ thẩm", "Xanh cỏ", "Lam sẫm"};
        // Set before the colour tables, but nothing in initialize reads it, so this order does not
        // matter.
        borderWidth = 3;

        // Example: index 2 is "2AaBbCc", 7 characters, and index 7 is "7PpQqRrSs", 9 characters.
        // Indices 0 and 1 hold only the digit, so code that walks an entry's characters must
        // handle lengths from 1 to 9.
        digitLetterMap = new String[]{"0", "1", "2AaBbCc", "3DdEeFf", "4GgHhIi", "5JjKkLl", "6MmNnOo", "7PpQqRrSs", "8TtUuVv", "9WwXxYyZz"};
        // Lowercase only, so uppercase input has to be lowered before a lookup here.
        charset = "abcdefghijklmnopqrstuvwxyz0123456789";

        // Holds 11 entries; an index from 0 to 10 is valid.
        paletteColors = new int[]{16777215, 6776679, 16711680, 65280, 65535, 16740616, 16776960, 16711935, 15615, 16580532,
        11053224};
        // Holds 2 entries.
        flagColors = new int[]{0, 15615};
        // Holds 46 entries. The codes 49 to 57 appear twice, once in each of two runs, so a search
        // by value finds only the first occurrence. The array has no matching table of names.
        keyCodes = new byte[]{-7, -6, -3, -4, -1, -2, -5, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 49, 50, 51, 52, 53, 54,
        55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, -8};
        // Each value is a fixed literal, and no two of the eleven are equal.
        loginKey = "PET_OL_Login_A";
        loginSecureKey = "PET_OL_LoginS_A";
        registerKey = "PET_OL_Register_A";

        systemSetKey = "PET_OL_SystemSet_A";
        netSetKey = "PET_OL_NetSet_A";
        fengBaoKey = "PET_OL_FengBaoID_A";
        autoAddKey = "PET_OL_AutoAdd_A";
        // Both this value and the two cover values below differ in form from the "PET_OL_" names,
        // but all are still distinct.
        recordKey = "Png_RecordS";
        dataKey = "BAT_SK_DATA_A";
        coverIndexKey = "strRMS_coverIndexA";
        coverPngKey = "strRMS_coverPngA";

        // Row 0 supplies borderColor, panelColor and highlightColor through its entries 1, 2 and
        // 3. Its entry 0 differs from bannerColor.
        themeColors = new int[][]{{6316128, 1315860, 16775065, 15640632}, {14793612, 12886645, 16704453, 6176528},
        {16555652, 16210758, 16766405, 16739930}, {16732300, 16724580, 16766405, 12714543},
        {10000536, 6227253, 16752856, 10420833}, {3750201, 8969001, 10616576, 5282304},
        {2244447, 6461692, 13424378, 1987253}};


        // These four scalars are set separately from themeColors, so a change to row 0 does not
        // reach them, and the reverse is also true.
        bannerColor = 602421;
        borderColor = 1315860;
        panelColor = 16775065;
        highlightColor = 15640632;
        // Set to 200; only this assignment is shown, with no bounds check.
        buttonHeight = 200;
        // Set to 80 and reset on each call.
        frameTime = 80;
        mode = 0;
        pageIndex = 0;
        // Set to 120.
        sizeLimit = 120;
        // In MIDP, face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL, so the
        // device's small plain system font is used. Its pixel height depends on the device.
        font = Font.getFont(0, 0, 8);
        // This must follow the font assignment above, because calling getHeight on a null font
        // would throw a NullPointerException during class initialization.
        lineHeight = font.getHeight();
        // Holds the same height as lineHeight. The two start out equal, but each can be changed on
        // its own afterwards.
        fontHeight = font.getHeight();
        // Written last, together with the two flags below, so any later reader of the volatile
        // field sees false after the tables are filled.
        running = false;
        autoMode = false;
        labelsEnabled = false;


    }
}
