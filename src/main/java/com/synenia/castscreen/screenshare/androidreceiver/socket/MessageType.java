/*
 * Holds the integer codes of the receiver's socket messages as public static final ints. Their
 * values fall into blocks: 0x1 to 0x11 for session messages, then ranges at 0x1000, 0x2000,
 * 0x2100, 0x3000, 0x4000, 0x4100, 0x5000, 0x6000 and 0x7000. Every value in the class is distinct,
 * so one switch over them has no clashing labels.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket;

public class MessageType {
    /**
     * Session codes fill 0x1 to 0x11 with no gaps, but 0xB to 0x11 are declared further down, so
     * check the whole class before picking a new value.
     */
    public static final int MSG_NEW_CLIENT = 0x00000001;
    public static final int MSG_DISCONNECT_CLIENT = 0x00000002;
    public static final int MSG_CLIENT_NAME = 0x00000003;
    public static final int MSG_SCREEN_CODE = 0x00000004;
    public static final int MSG_VERSION_CODE = 0x00000005;
    public static final int MSG_FUNCTION_CONTROLLER = 0x00000006;
    /**
     * The only constant with a TYPE_ prefix; its value still sits in the session range.
     */
    public static final int TYPE_SOCKET_HEARTBEAT = 0x00000007; // 心跳测试
    public static final int MSG_TV_SCREEN_START = 0x00000008;       //客户端投第三方屏
    public static final int MSG_TV_SCREEN_STOP = 0x00000009;       //客户端投第三方屏一方面结束
    public static final int MSG_TV_SCREEN_FAIL = 0x0000000a;       //客户端投第三方屏另一方面结束


    /**
     * Screenshot codes use their own 0x5000 block, separate from the 0x4000 controller range.
     */
    public static final int MSG_SCREENSHOT = 0x00005000; //客户端截图
    public static final int MSG_SCREENSHOT_SUCCESS = 0x00005001; //截图成功
    public static final int MSG_SCREENSHOT_NOT_SUPPORT = 0x00005002; //不支持截图

    /**
     * Mirror codes fill 0x2000 to 0x200E with no gaps, with 0x2004 to 0x200E declared further
     * down; 0x200F is the next unused value in this block.
     */
    public static final int MSG_MIRROR_AUDIOFORMAT = 0x00002000;    // 镜像音频格式
    /**
     * Marked deprecated; MSG_MIRROR_RESOLUTION2 at 0x200B carries the same description.
     */
    @Deprecated
    public static final int MSG_MIRROR_RESOLUTION = 0x00002001;     // 镜像分辨率w:h
    public static final int MSG_MIRROR_VIDEO_FRAME = 0x00002002;    // 镜像视频数据
    public static final int MSG_MIRROR_AUDIO_FRAME = 0x00002003;    // 镜像音频数据
    /**
     * Although it sits among the mirror codes, its value lies in the low session range at 0xE.
     */
    public static final int MSG_MIRROR_LOCK = 0x0000000E; // 是否能镜像文件

    // 以下是dlna相关消息
    public static final int MSG_START_PLAYFILE = 0x00002101;    // 播放文件
    /**
     * File playback codes run contiguously from 0x2101 (MSG_START_PLAYFILE) to 0x210B, just above
     * the mirror block.
     */
    public static final int MSG_STOP_PLAYFILE = 0x00002102;    // 停止播放文件
    public static final int MSG_SWITCH_PLAYFILE = 0x00002103;    // 切换播放文件
    public static final int MSG_DURATION_PLAYFILE = 0x00002104;    // 获取到文件总时长
    public static final int MSG_PLAY_PAUSE_PLAYFILE = 0x00002105;    // 收到播放暂停消息后需要发送当前播放状态和进度
    public static final int MSG_VOLUME_PLAYFILE = 0x00002106; //音量控制
    public static final int MSG_PLAY_COMPLETION_PLAYFILE = 0x00002107; //文件播放完成,由接收端发送
    public static final int MSG_ROTATE_PLAYFILE = 0x00002108; //旋转图片
    public static final int MSG_FILE_SHARE_SUCCESS_PLAYFILE = 0x00002109; //文件分享成功
    public static final int MSG_FILE_SHARE_FAIL_PLAYFILE = 0x0000210A; //文件分享失败
    public static final int MSG_PPT_PLAY = 0x0000210B; //PPT播放时的上下文、播放、停止、数据头

    //接收端专用
    public static final int MSG_REQUEST_NAME = 0x0000000F;

    /**
     * MSG_CLIENT_MODE (0xB) and MSG_CLIENT_MODE_TYPE (0x7005) are separate codes with similar
     * names.
     */
    public static final int MSG_CLIENT_MODE = 0x0000000B;
    public static final int MSG_CLIENT_MODE_TYPE = 0x00007005;  // 客户端模式，0-镜像，1-投第三方

    //平板服务端专有
    public static final int MSG_MIRROR_SPLIT_TYPE_CHANGE = 0x00001009; //平板分屏模式改变
    /**
     * The 0x1000 block holds 0x1001 to 0x1009 and 0x1010 to 0x1012, leaving 0x100A to 0x100F
     * unused; 0x1007 to 0x1009 are declared here.
     */
    public static final int MSG_WIRELESS_PHOTOGRAPH_CHANGE = 0x00001007; //平板支不支持空鼠相机
    public static final int MSG_WIRELESS_TALK_CHANGE = 0x00001008; //平板支不支持无线话筒
    /**
     * Wireless talk codes run 0x6000 to 0x6004, with 0x6003 declared before 0x6002 and 0x6004.
     */
    public static final int MSG_WIRELESS_TALK_START = 0x00006000;
    public static final int MSG_WIRELESS_TALK_STOP = 0x00006001;
    public static final int MSG_WIRELESS_TALK_NOT_SUPPORT = 0x00006003;
    public static final int MSG_WIRELESS_TALK_CAMERA_SWITCH = 0x00006002;           //前后摄像头的切换  int 1:原来为后，现在为前，0：反之
    public static final int MSG_WIRELESS_TALK_CAMERA_DISABLE = 0x00006004;          //关闭摄像头  int 0-打开，1-关闭

    //平板服务端专有的类型
    public static final int MSG_UPDATE_CONNECTED_LIST = 0x00001006; //接收端连接列表变化的广播
    //手机控制
    public static final int MSG_CONTROLLER_KEY_CLICK = 0x00004001; //手机端点击键盘按下事件：keycode
    /**
     * Controller codes fill 0x4001 to 0x400F across several groups below, including the
     * third-party screen touch codes 0x4007 to 0x400A.
     */
    public static final int MSG_CONTROLLER_MOUSE_CLICK = 0x00004002;   //手机端点击的事件
    public static final int MSG_CONTROLLER_MOUSE_MOVE = 0x00004003;    //手机移动屏幕的事件
    public static final int MSG_CONTROLLER_INPUT_TEXT = 0x00004006;    //手机中输入文本的事件 - 中文/英文/特殊符号


    //手机控制
    public static final int MSG_CONTROLLER_MOUSE_DRAG_DOWN = 0x00004004;    //手机拖拽按下
    public static final int MSG_CONTROLLER_MOUSE_DRAG_UP = 0x00004005;    //手机拖拽抬起

    /**
     * Absolute-position and cursor-icon codes start a separate 0x4100 range instead of continuing
     * after 0x400F.
     */
    public static final int MSG_CONTROLLER_MOUSE_ABS_POS = 0x00004100; //手机触屏
    public static final int MSG_CONTROLLER_MOUSE_CURSOR_ICON = 0x00004101; //手机鼠标光标图标


    /**
     * Both volume codes carry the same existing comment, but their values differ: 0x400C and
     * 0x400D.
     */
    public static final int MSG_CONTROLLER_TV_VOLUME = 0x0000400C; //投屏音量改变
    public static final int MSG_CONTROLLER_VOLUME_NUMBER = 0x0000400D; //投屏音量改变

    public static final int MSG_CONTROLLER_APP_LIST = 0x0000400E; //请求/上报手机app
    public static final int MSG_CONTROLLER_APP_OPEN = 0x0000400F; //启动app

    public static final int MSG_CONTROLLER_APPLY_VOLUME = 0x0000400B;    //请求电视端开启音量同步

    //注释投屏协议
    public static final int MSG_TV_SCREEN_ANNOTATION = 0x00007000;  //注释投屏 屏幕长宽
    /**
     * Annotation codes run 0x7000 to 0x7004; 0x7005 to 0x7007 are the client-mode, version-string
     * and function-list codes.
     */
    public static final int MSG_TV_SCREEN_ANNOTATION_CLEAR = 0x00007001;  //注释投屏 清除
    public static final int MSG_TV_SCREEN_ANNOTATION_DOWN = 0x00007002;  //注释投屏 按下
    public static final int MSG_TV_SCREEN_ANNOTATION_MOVE = 0x00007003;  //注释投屏 移动
    public static final int MSG_TV_SCREEN_ANNOTATION_UP = 0x00007004;  //注释投屏 抬起


    public static final int MSG_TOUCH_SCREEN_RESOLUTION = 0x00004007; //第三方屏分辨率
    public static final int MSG_TOUCH_SCREEN_DOWN = 0x00004008;     //第三方屏触碰信息down
    public static final int MSG_TOUCH_SCREEN_MOVE = 0x00004009;     //第三方屏触碰信息move
    public static final int MSG_TOUCH_SCREEN_UP = 0x0000400A;     //第三方屏触碰信息up


    /**
     * Video playback query codes use their own block, 0x3001 to 0x3005.
     */
    public static final int MSG_VIDEO_PLAY_OR_PAUSE = 0x00003001; //某一个客户端，点击了播放或者暂停   int 1：播放，2：暂停  int 0=等同于explore停止了播放
    public static final int MSG_VIDEO_SEEK = 0x00003002; //某一个客户端，拖动了进度条，具体位置   int 毫秒
    public static final int MSG_VIDEO_GET_INFO_PLAYING = 0x00003003; //某一个客户端刚连接上来，询问是否playing
    public static final int MSG_VIDEO_GET_INFO_POS = 0x00003004; //某一个客户端刚连接上来,询问当前进度时间   int 当前进度 毫秒  int 大小写因为这里是反馈消息
    public static final int MSG_VIDEO_GET_INFO_DUR = 0x00003005; //某一个客户端刚连接上来,询问总的时间        int 总共时间 毫秒  int 大小写因为这里是反馈消息
    /**
     * Although listed here, these two codes belong numerically to the 0x2000 mirror block.
     */
    public static final int MSG_VIDEO_FRAME = 0x00002004; //视频数据
    public static final int MSG_VIDEO_SEND_URL = 0x00002006; //因为目录可以异步获取的，所以，需要返回给客户端url

    //音频控制
    public static final int MSG_AUDIO_FLUSH = 0x00002005; //音频缓冲区刷新
    public static final int MSG_INTERRUPT_MIRROR = 0x00002009;  //协议中断
    public static final int MSG_AUDIO_CONTROL = 0x0000200D; // 音频控制
    public static final int MSG_REQUEST_QUALITY = 0x0000200E; // 协议协商

    public static final int MSG_MIRROR_STOP = 0x00002007; //某一个接收端处于镜像模式，客户端切换到播放文件模式
    public static final int MSG_MIRROR_VIDEO_ROTATION = 0x0000200A;    //流量控制、反馈接收端旋转角度
    public static final int MSG_REQUEST_MIRROR = 0x00002008;       //请求开启镜像功能
    @Deprecated
    public static final int MSG_MIRROR_AAC_MEDIA_FORMAT = 0x0000200C;       //AAC音频MediaFormat
    /**
     * Distinct from the deprecated MSG_MIRROR_RESOLUTION at 0x2001, so code that matches one value
     * does not match the other.
     */
    public static final int MSG_MIRROR_RESOLUTION2 = 0x0000200B; // 镜像分辨率w:h

    /**
     * Together with 0xB, 0xE, 0xF, 0x10 and 0x11, these two speaker codes complete the low session
     * range.
     */
    public static final int MSG_NO_LONGER_SPEAKER = 0x0000000D; //取消主音箱
    public static final int MSG_ASK_SPEAKER = 0x0000000C;  //询问是否能成为主音箱

    public static final int MSG_THE_SPEAKER = 0x00001005;    //当前的主音箱，int 1表示自己 0表示别人
    /**
     * Player-mode codes are consecutive, from 0x1001 for none to 0x1004 for audio.
     */
    public static final int MSG_PLAYER_MODE_NONE = 0x00001001;
    public static final int MSG_PLAYER_MODE_MIRROR = 0x00001002;
    public static final int MSG_PLAYER_MODE_VIDEO = 0x00001003;
    public static final int MSG_PLAYER_MODE_AUDIO = 0x00001004;
    //接收端 专用消息
    public static final int MSG_CLIENT_INFO = 0x00000010;//某客户发送的备注信息
    public static final int MSG_SERVER_INFO = 0x00000011;//服务端发送的备注信息
    //客户端专用消息
    public static final int MSG_SPEAKER_CLICK_CLIENT_NAME = 0x00001010; //点击了某个人
    /**
     * Speaker client codes 0x1010 to 0x1012 continue the 0x1000 block after its gap.
     */
    public static final int MSG_SPEAKER_SET_CLIENT_LOCK = 0x00001011; //设置某个人的锁定状态
    public static final int MSG_SPEAKER_SET_CLIENT_SPEAKER = 0x00001012; //设置某个人为主音箱
    /**
     * The function-list and version-string codes sit at the top of the 0x7000 block.
     */
    public static final int MSG_SUPPORT_FUNCTION_INFO = 0x00007007;  //功能支持列表
    public static final int MSG_VERSION_CODE_STRING = 0x00007006;   //客户端版本号,string类型

}
