/*
 * Sends local input events to a remote peer over a TCP control socket and reads packets coming
 * back. start stores the addresses and session settings on the shared packer, launches a connect
 * thread, and fills the supported-type tables from the negotiated capability. Once the socket
 * connects, the connect thread starts an EventReader that drains a blocking queue and writes each
 * event through the packer, and a PacketReader that keeps reading packets from the socket's input
 * stream. addInputEvent turns each event into a generic or vendor type number, checks that number
 * against the tables, and queues the event only while the socket is connected. queryCapability
 * fills a capability from per-device event-name lists, and stop tears the session down and joins
 * the threads.
 */
package com.huawei.hisight.hisight.callback;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.huawei.castpluskit.IRemoteCtrlEventProcessor;
import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.castpluskit.RemoteCtrlEvent;
import com.huawei.castpluskit.RemoteCtrlInputMethodEvent;
import com.huawei.castpluskit.RemoteCtrlKeyEvent;
import com.huawei.castpluskit.RemoteCtrlMotionEvent;
import com.huawei.castpluskit.RemoteCtrlVirtualKeyEvent;
import com.huawei.castpluskit.RemoteCtrlWheelEvent;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.media.MediaFormats;
import com.huawei.hisight.hisight.rtsp.RtspCapability;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Most fields are written by start and the connect thread and then read by the two reader threads.
 * The type tables are concurrent maps and are filled on the calling thread while the connect
 * thread runs.
 */
public class RemoteController {
    private static final String TAG = "HiSight-RemoteController";

    /**
     * Set by start and read by connectSocket as the peer port.
     */
    private int remotePort;
    /**
     * This outer flag is separate from EventQueue.running, EventReader.running2 and
     * PacketReader.running, which stop clears one by one so that each thread's loop ends.
     */
    private boolean running;
    /**
     * The source type from the capability. Key events pass it to the packer, and the add*InputType
     * methods compare it with 4, which only affects logging.
     */
    private int deviceType;
    private String remoteIp;
    /**
     * When it is non-empty, connectSocket binds the socket to this address with port 0, so the
     * system picks the local port.
     */
    private String localIp;
    /**
     * Created by connectSocket on the connect thread. initInputStream, initOutputStream and the
     * socket options all use it, and stop closes it.
     */
    private Socket socket;
    private EventReader eventReader;
    private PacketReader packetReader;
    private Thread connectThread;
    private Thread eventReaderThread;
    private Thread packetReaderThread;
    private ConnectTask connectTask;
    private StateListener listener;
    /**
     * Created on the EventReader thread by initOutputStream. It stays null if that setup fails.
     */
    private DataOutputStream outputStream;
    /**
     * Created on the PacketReader thread by initInputStream.
     */
    private DataInputStream inputStream;

    /**
     * Keys 0 to 13 are seeded false by initDefaults and set true from the capability's generic
     * list. isGenericInputSupported checks this table for events whose isGenricInputEvent is true.
     */
    private Map<Integer, Boolean> genericInputTypes;
    /**
     * Keys 0 to 7 are seeded false by initDefaults and set true from the capability's vendor list.
     * isVendorInputSupported checks this table.
     */
    private Map<Integer, Boolean> vendorInputTypes;
    /**
     * Keys 0 to 4 are seeded false. fillSupportCategoryType sets 0 when generic input is
     * supported, and 2, 3 and 4 when vendor input is supported.
     */
    private Map<Integer, Boolean> categoryInputTypes;
    /**
     * Keyed by (source type, 0). Each value is the list of event names that queryCapability offers
     * for that source type.
     */
    private Map<DeviceKey, String[]> eventsByDevice;
    private String[] genericEventNames;
    private String[] vendorEventNames;

    /**
     * Obtained once from RemoteCtrlPacker.getInstance() for setKey, setCryptoType,
     * setVideoDimensions and clearKey. The other methods call getInstance() directly for writing
     * and reading packets.
     */
    private RemoteCtrlPacker inputManager;

    /**
     * A value key for eventsByDevice. equals and hashCode both use the two numbers, so the new key
     * built in getEventsByDevice finds the entry stored by setEventsByDevice.
     */
    private class DeviceKey {
        /*default*/ int majorDev;
        /*default*/ int minorDev;

        DeviceKey(int major, int minor) {
            majorDev = major;
            minorDev = minor;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DeviceKey)) {
                return false;
            }
            DeviceKey other = (DeviceKey) obj;
            return other.majorDev == majorDev && other.minorDev == minorDev;
        }

        @Override
        public int hashCode() {
            // For (4, 0) this gives 17 * 31 + 4 = 531, then 531 * 31 + 0 = 16461.
            int prime = 31;

            int result = 17;
            result = result * prime + majorDev;
            result = result * prime + minorDev;
            return result;
        }
    }

    /**
     * A queue shared between producers and the consumer thread. Producers call addEvent from
     * addInputEventInQueue, and the EventReader thread consumes with getNextEvent. The
     * LinkedBlockingQueue has the default capacity of Integer.MAX_VALUE.
     */
    private class EventQueue {
        private BlockingQueue<RemoteCtrlEvent> eventQueue = new LinkedBlockingQueue<>();
        private final int mTimeOutMillis = 500;
        /**
         * Only getNextEvent reads this flag. stop clears it together with EventReader.running2.
         */
        protected boolean running = true;

        /*
         * dequeue
         *
         * return event if nonempty, otherwise return null if queue has been empty for timeout
         * period
         */
        public RemoteCtrlEvent getNextEvent() {
            // Once the flag is cleared, the method returns null at once instead of waiting 500 ms.
            if (!running) {
                return null;
            }
            try {
                // The timed poll returns null after 500 ms with no event. The consumer loop can
                // then recheck its flag even when no input arrives.
                RemoteCtrlEvent event = eventQueue.poll(mTimeOutMillis, TimeUnit.MILLISECONDS);
                if (event == null) {
                    return null;
                }
                Logger.logPerformance(TAG, "getNextEvent, timeStamp: " +event.getEventTime());
                return event;
            } catch (InterruptedException e) {
                Logger.error(TAG, "Interrupted when waiting to read from queue");
                return null;
            }
        }

        public void addEvent(RemoteCtrlEvent event) {
            // A null event is dropped without any log.
            if (null == event) {
                return;
            }
            try {
                // offer(E e, long timeout, TimeUnit unit)
                eventQueue.offer(event, mTimeOutMillis, TimeUnit.MILLISECONDS);
                // This log runs after the offer, whatever the offer returned.
                Logger.logPerformance(TAG, "addEvent, timeStamp: " +event.getEventTime());
            } catch (InterruptedException e) {
                Logger.error(TAG, "Interrupted while insert to queuedInputEvents");
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "Illegal Argument Exception ");
            }
        }
    }

    /**
     * The per-device event lists and the all-false type tables are seeded here. Nothing connects
     * until start is called.
     */
    public RemoteController(StateListener listener) {
        running = false;
        remotePort = 0;
        remoteIp = null;
        localIp = null;
        socket = null;
        eventReader = null;
        packetReader = null;
        connectThread = null;
        eventReaderThread = null;
        packetReaderThread = null;
        deviceType = 0;
        outputStream = null;
        inputStream = null;
        // Initial capacity 16 for each concurrent map.
        genericInputTypes = new ConcurrentHashMap<>(16);
        vendorInputTypes = new ConcurrentHashMap<>(16);
        categoryInputTypes = new ConcurrentHashMap<>(16);
        eventsByDevice = new ConcurrentHashMap<>(16);
        // This order matches genericEventToType, which gives each name its index here, for
        // example "zoom" is 5.
        genericEventNames = new String[] { "left_point_down", "left_point_up", "left_move",
                "left_key_down", "left_key_up", "zoom", "vertical_scroll", "horizontal_scroll",
                "rotate", "mouse_down", "mouse_up", "mouse_move", "vertical_wheel",
                "horizontal_wheel" };
        // This order matches vendorEventToType, which gives each name its index here, for example
        // "virtualkey_home" is 3.
        vendorEventNames = new String[] { "input_content", "input_focus", "virtualkey_back",
                "virtualkey_home", "virtualkey_recent_app", "virtualkey_quick_setting",
                "message_extend", "message_reserved" };
        inputManager = RemoteCtrlPacker.getInstance();
        this.listener = listener;
        // Seeding the tables with false means an in-range type is found but unsupported until a
        // capability sets it true.
        initDefaults();
    }

    /**
     * An event's type number is found by convertEventToType. The table it is checked against is
     * chosen by the event's isGenricInputEvent flag, because the generic and vendor numbers
     * overlap. For example, a RemoteCtrlMotionEvent with ACTION_MOVE gives 2, which is looked up
     * in genericInputTypes when the event reports itself as generic. A true result only means the
     * event was queued; the write happens later on the EventReader thread.
     */
    private boolean addInputEventInQueue(RemoteCtrlEvent event) {
        int eventType = convertEventToType(event);
        Logger.error(TAG, "addInputEventInQueue, type is " + eventType);

        if (event.isGenricInputEvent()) {
            if (!isGenericInputSupported(eventType)) {
                Logger.error(TAG, "addInputEventInQueue, no generic intersection exist:"
                    + eventType);
                return false;
            }
        } else if (!isVendorInputSupported(eventType)) {
            Logger.error(TAG, "addInputEventInQueue, no vendor intersection exist:" + eventType);
            return false;
        }

        // eventReader and socket are set on the connect thread, so events sent right after start
        // can be refused here until the connection finishes.
        if (null == eventReader || null == socket) {
            Logger.error(TAG, "addInputEventInQueue error");
            return false;
        }

        // This refuses events while connect has not yet completed.
        if (true != socket.isConnected()) {
            Logger.error(TAG, "addInputEventInQueue error");
            return false;
        }
        // The event is handed to the EventReader thread, which writes it through the packer.
        eventReader.addEvent(event);
        return true;
    }

    /**
     * A second call with the same pair replaces the earlier list.
     */
    private void setEventsByDevice(int majorDev, int minorDev, String[] events) {
        Logger.debug(TAG, "setEventsbyDevice, majorDev:" + majorDev + " minorDev:" + minorDev);
        eventsByDevice.put(new DeviceKey(majorDev, minorDev), events);
    }

    /**
     * Returns null for a pair that was never set, or for any pair after clearCapabilities.
     * queryCapability treats null as no support.
     */
    private String[] getEventsByDevice(int majorDev, int minorDev) {
        Logger.debug(TAG, "getEventsbyDevice, majorDev:" + majorDev + " minorDev:" + minorDev);
        return eventsByDevice.get(new DeviceKey(majorDev, minorDev));
    }

    /**
     * A linear search over the 14 generic names. A null argument gives false, because equals(null)
     * is false.
     */
    private boolean isGenericEvent(String event) {
        for (int i = 0; i < genericEventNames.length; i++) {
            if (genericEventNames[i].equals(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A linear search over the 8 vendor names, in the same way as isGenericEvent.
     */
    private boolean isVendorEvent(String event) {
        for (int i = 0; i < vendorEventNames.length; i++) {
            if (vendorEventNames[i].equals(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers are positions in genericEventNames. Note that the key entries are listed up before
     * down, but down is 3 and up is 4.
     */
    private int genericEventToType(String event) {
        // A null name throws NullPointerException from the string switch.
        switch (event) {
            case "left_point_down":
                return 0;
            case "left_point_up":
                return 1;
            case "left_move":
                return 2;
            case "left_key_up":
                return 4;
            case "left_key_down":
                return 3;
            case "zoom":
                return 5;
            case "vertical_scroll":
                return 6;
            case "horizontal_scroll":
                return 7;
            case "rotate":
                return 8;
            case "mouse_down":
                return 9;
            case "mouse_up":
                return 10;
            case "mouse_move":
                return 11;
            case "vertical_wheel":
                return 12;
            case "horizontal_wheel":
                return 13;
            default:
                return -1;
        }
    }

    /**
     * Numbers are positions in vendorEventNames. An unknown name gives -1, and null throws
     * NullPointerException from the switch.
     */
    private int vendorEventToType(String event) {
        switch (event) {
            case "input_content":
                return 0;
            case "input_focus":
                return 1;
            case "virtualkey_back":
                return 2;
            case "virtualkey_home":
                return 3;
            case "virtualkey_recent_app":
                return 4;
            case "virtualkey_quick_setting":
                return 5;
            case "message_extend":
                return 6;
            case "message_reserved":
                return 7;
            default:
                return -1;
        }
    }

    /**
     * Generic names are tried first and the two number ranges overlap. So "left_point_down" and
     * "input_content" both give 0; the number only has meaning next to the table it is stored in.
     * An unknown name gives -1.
     */
    private int convertStringToType(String event) {
        // A generic hit returns immediately, so a name is looked up as vendor only when it is not
        // a generic name.
        int retType = genericEventToType(event);
        if (retType != -1) {
            return retType;
        }
        retType = vendorEventToType(event);
        if (retType != -1) {
            return retType;
        }
        Logger.error(TAG, "convertStringToType, unknown string.");
        return retType;
    }

    /**
     * Key down and up map to the generic numbers 3 and 4. Any other action gives -1 and will not
     * pass the support check.
     */
    private int convertKeyEvent(KeyEvent inputEvent) {
        Logger.debug(TAG, "convertEventToType KeyEvent:" + inputEvent.getAction());
        int eventType = -1;
        switch (inputEvent.getAction()) {
            case KeyEvent.ACTION_DOWN:
                eventType = 3;
                break;
            case KeyEvent.ACTION_UP:
                eventType = 4;
                break;
            default:
                Logger.error(TAG, "convertEventToType, unknown keyevent.");
                break;
        }

        return eventType;
    }

    /**
     * getAction() is compared whole, so pointer actions whose value carries a pointer index fall
     * to the default and give -1. Only MOVE, UP and DOWN map, to the generic numbers 2, 1 and 0.
     */
    private int convertMotionEvent(MotionEvent inputEvent) {
        Logger.debug(TAG, "convertEventToType MotionEvent:" + inputEvent.getAction());
        int eventType = -1;
        switch (inputEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                eventType = 2;
                break;
            case MotionEvent.ACTION_UP:
                eventType = 1;
                break;
            case MotionEvent.ACTION_DOWN:
                eventType = 0;
                break;
            default:
                Logger.error(TAG, "convertEventToType, unknown motionevent.");
                break;
        }

        return eventType;
    }

    /**
     * Maps virtual-key action numbers 0 to 3 onto vendor numbers 2 to 5.
     */
    private int convertVirtualKeyEvent(RemoteCtrlVirtualKeyEvent inputEvent) {
        Logger.debug(TAG, "convertEventToType RemoteCtrlVirtualKeyEvent:" + inputEvent.getAction());
        int eventType = -1;
        switch (inputEvent.getAction()) {
            case 0:
                // virtualkey_back
                eventType = 2;
                break;
            case 1:
                // virtualkey_home
                eventType = 3;
                break;
            case 2:
                // virtualkey_recent_app
                eventType = 4;
                break;
            case 3:
                // virtualkey_quick_setting
                eventType = 5;
                break;
            default:
                Logger.error(TAG, "convertEventToType, unknown RemoteCtrlVirtualKeyEvent.");
                break;
        }

        return eventType;
    }

    /**
     * Input types 0 and 1 map to the vendor numbers 0 and 1. Any other input type gives -1.
     */
    private int convertInputMethodEvent(RemoteCtrlInputMethodEvent inputEvent) {
        Logger.debug(TAG, "convertEventToType RemoteCtrlInputMethodEvent:" +
            inputEvent.getInputType());
        int eventType = -1;
        switch (inputEvent.getInputType()) {
            case 0:
                // input_content
                eventType = 0;
                break;
            case 1:
                // input_focus
                eventType = 1;
                break;
            default:
                Logger.error(TAG, "convertEventToType, unknown RemoteCtrlInputMethodEvent.");
                break;
        }

        return eventType;
    }

    /**
     * Wheel type 1 maps to generic 12 and wheel type 2 to generic 13. Any other wheel type,
     * including 0, gives -1.
     */
    private int convertWheelEvent(RemoteCtrlWheelEvent inputEvent) {
        Logger.debug(TAG, "convertEventToType RemoteCtrlWheelEvent:" +
            inputEvent.getWheelType());
        int eventType = -1;
        switch (inputEvent.getWheelType()) {
            case 2:
                // horizontal_wheel
                eventType = 13;
                break;
            case 1:
                // vertical_wheel
                eventType = 12;
                break;
            default:
                Logger.error(TAG, "convertEventToType, unknown RemoteCtrlWheelEvent.");
                break;
        }

        return eventType;
    }

    /**
     * The event's class picks the converter. Only the motion and key wrappers are unwrapped to
     * Android events first. An event of any other class gives -1.
     */
    private int convertEventToType(RemoteCtrlEvent inputEvent) {
        KeyEvent keyEvent = null;
        MotionEvent motionEvent = null;
        int eventType = -1;

        if (inputEvent instanceof RemoteCtrlMotionEvent) {
            motionEvent = ((RemoteCtrlMotionEvent) inputEvent).getMotionEvent();
            eventType = convertMotionEvent(motionEvent);
        } else if (inputEvent instanceof RemoteCtrlKeyEvent) {
            keyEvent = ((RemoteCtrlKeyEvent) inputEvent).getKeyEvent();
            eventType = convertKeyEvent(keyEvent);
        } else if (inputEvent instanceof RemoteCtrlVirtualKeyEvent) {
            eventType = convertVirtualKeyEvent((RemoteCtrlVirtualKeyEvent) inputEvent);
        } else if (inputEvent instanceof RemoteCtrlInputMethodEvent) {
            eventType = convertInputMethodEvent((RemoteCtrlInputMethodEvent) inputEvent);
        } else if (inputEvent instanceof RemoteCtrlWheelEvent) {
            eventType = convertWheelEvent((RemoteCtrlWheelEvent) inputEvent);
        } else {
            Logger.error(TAG, "convertEventToType, unhandled inputEvent.");
        }
        return  eventType;
    }

    /**
     * Event names are registered per source type, with minor number 0, for queryCapability. Types
     * 5 and 7 get every touch, key, mouse and wheel name plus all eight vendor names. No list
     * contains zoom, either scroll, or rotate. Type 4 gets only the five touch and key names.
     */
    private void initDefaults() {
        setEventsByDevice(4, 0,
                new String[] {
                        "left_point_down",
                        "left_point_up",
                        "left_move",
                        "left_key_down",
                        "left_key_up"
        });
        setEventsByDevice(5, 0,
                new String[] {
                        "left_point_down",
                        "left_point_up",
                        "left_move",
                        "left_key_down",
                        "left_key_up",
                        "mouse_down",
                        "mouse_up",
                        "mouse_move",
                        "vertical_wheel",
                        "horizontal_wheel",
                        "input_content",
                        "input_focus",
                        "virtualkey_back",
                        "virtualkey_home",
                        "virtualkey_recent_app",
                        "virtualkey_quick_setting",
                        "message_extend",
                        "message_reserved"
        });
        setEventsByDevice(7, 0,
                new String[] {
                        "left_point_down",
                        "left_point_up",
                        "left_move",
                        "left_key_down",
                        "left_key_up",
                        "mouse_down",
                        "mouse_up",
                        "mouse_move",
                        "vertical_wheel",
                        "horizontal_wheel",
                        "input_content",
                        "input_focus",
                        "virtualkey_back",
                        "virtualkey_home",
                        "virtualkey_recent_app",
                        "virtualkey_quick_setting",
                        "message_extend",
                        "message_reserved"
        });
        // Type 9 gets the five touch and key names plus back and home. The trailing comma is legal
        // in a Java array initializer.
        setEventsByDevice(9, 0,
                new String[] {
                        "left_point_down",
                        "left_point_up",
                        "left_move",
                        "left_key_down",
                        "left_key_up",
                        "virtualkey_back",
                        "virtualkey_home",
        });

        // The inclusive bounds give 5 category keys, 14 generic keys matching genericEventNames,
        // and 8 vendor keys matching vendorEventNames.
        for (int i = 0; i <= 4; i++) {
            categoryInputTypes.put(i, new Boolean(false));
        }

        for (int i = 0; i <= 13; i++) {
            genericInputTypes.put(i, new Boolean(false));
        }

        for (int i = 0; i <= 7; i++) {
            vendorInputTypes.put(i, new Boolean(false));
        }
    }

    /**
     * eventsByDevice is filled only by initDefaults from the constructor. After this call,
     * queryCapability finds no events for any source type on this instance. The type tables are
     * left empty rather than false-seeded, so lookups return null, which the support checks treat
     * as unsupported.
     */
    private void clearCapabilities() {
        eventsByDevice.clear();
        categoryInputTypes.clear();
        genericInputTypes.clear();
        vendorInputTypes.clear();
    }

    // registers the generic input types named in the generic capability list
    private void addGenericEvents(RtspCapability props) {
        // The generic cap list holds generic names, so these numbers fall in 0 to 13, the range
        // genericInputTypes is seeded with.
        int number = props.getGenericCapList().size();
        for (int i = 0; i < number; i++) {
            int retType = convertStringToType(props.getGenericCapList().get(i));
            addGenericInputType(retType);
        }
    }

    // registers the vendor input types named in the vendor capability list
    private void addVendorEvents(RtspCapability props) {
        // The vendor cap list holds vendor names, so these numbers fall in 0 to 7, the range
        // vendorInputTypes is seeded with.
        int number = props.getVendorCapList().size();
        for (int i = 0; i < number; i++) {
            int retType = convertStringToType(props.getVendorCapList().get(i));
            addVendorInputType(retType);
        }
    }

    /**
     * Nothing is set unless UIBC is supported. Each list is added only when its own flag is on.
     * For example, generic support with the list ["left_move"] sets only genericInputTypes key 2
     * to true.
     */
    private void fillSupportEventType(RtspCapability props) {
        if (!props.isUibcSupported()) {
            Logger.error(TAG, "fillSupportEventType, no intersection exist");
            return;
        }
        if (props.isGenericSupported()) {
            addGenericEvents(props);
        }
        if (props.isVendorSupported()) {
            addVendorEvents(props);
        }
    }

    /**
     * A missing key, as after clearCapabilities, and a stored false both give false.
     */
    private boolean isGenericInputSupported(int genericInputType) {
        Boolean supportedState = genericInputTypes.get(genericInputType);
        if (supportedState == null || !Boolean.TRUE.equals(supportedState)) {
            return false;
        }

        return true;
    }

    /**
     * The same rule as the generic check, but against vendorInputTypes.
     */
    private boolean isVendorInputSupported(int vendorInputType) {
        Boolean supportedState = vendorInputTypes.get(vendorInputType);
        if (supportedState == null || !Boolean.TRUE.equals(supportedState)) {
            return false;
        }

        return true;
    }

    /**
     * This needs UIBC, like fillSupportEventType. Category 1 is never set here.
     */
    private void fillSupportCategoryType(RtspCapability props) {
        if (!props.isUibcSupported()) {
            Logger.error(TAG, "fillSupportCategoryType, no intersection exist");
            return;
        }

        if (props.isGenericSupported()) {
            addCategoryInputType(0);
        }
        if (props.isVendorSupported()) {
            addCategoryInputType(2);
            addCategoryInputType(3);
            addCategoryInputType(4);
        }
    }

    /**
     * This only forwards to the shared packer. start also sets the video dimensions there from the
     * media format, so whichever call runs last is what the packer holds.
     */
    public void setDisplaySize(int width, int height) {
        RemoteCtrlPacker.getInstance().setVideoDimensions(width, height);
    }

    /**
     * Forwards the new surface size and position to the shared packer.
     */
    public void setDisplayMode(int newWidth, int newHeight, int posX, int posY) {
        RemoteCtrlPacker.getInstance().setSurfaceWinDimensions(newWidth, newHeight, posX, posY);
    }

    /**
     * The processor is stored on the shared packer, not on this controller.
     */
    public void setEventProcessor(IRemoteCtrlEventProcessor eventProcessor) {
        RemoteCtrlPacker.getInstance().setRemoteCtrlEventProcessor(eventProcessor);
    }

    /**
     * Each listed name is sorted into the generic or vendor list of the capability. For source
     * type 9, the generic list gains the five touch and key names and the vendor list gains back
     * and home, which sets all three support flags. Names are appended to the lists without
     * clearing them first. In this branch a flag is only ever set to true, so an empty list leaves
     * its flag as the capability already had it. HIDC is always reported unsupported.
     */
    public void queryCapability(RtspCapability capability) {
        Logger.debug(TAG, "getRemoteControllerCapability, devtype:" + capability.getSourceType());
        // The minor number is always 0, matching the keys created in initDefaults.
        String[] events = getEventsByDevice(capability.getSourceType(), 0);
        int i;

        capability.setHidcSupported(false);
        // This branch is taken when the source type has no entry, for example any type other than
        // 4, 5, 7 or 9, or any type after clearCapabilities.
        if (null == events || 0 == events.length) {
            capability.setUibcSupported(false);
            capability.setGenericSupported(false);
            capability.setVendorSupported(false);
            Logger.debug(TAG, "getRemoteControllerCapability, no events supported.");
        } else {
            for (i = 0; i < events.length; i++) {
                if (isGenericEvent(events[i])) {
                    capability.getGenericCapList().add(events[i]);
                } else if (isVendorEvent(events[i])) {
                    capability.getVendorCapList().add(events[i]);
                } else {
                    Logger.debug(TAG, "getRemoteControllerCapability, events not support.");
                }
            }
            if (null != capability.getGenericCapList() && !capability.getGenericCapList().isEmpty()) {
                capability.setGenericSupported(true);
                capability.setUibcSupported(true);
            }
            if (null != capability.getVendorCapList() && !capability.getVendorCapList().isEmpty()) {
                capability.setVendorSupported(true);
                capability.setUibcSupported(true);
            }
        }
    }

    /**
     * On failure inputStream stays null and the listener is told of a data error.
     */
    private void initInputStream() {
        Logger.debug(TAG,  "getInputStream");
        try {
            // socket was set by connectSocket, which finished before this reader thread was
            // started.
            inputStream = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            if (null != listener) {
                listener.onDataError();
            }
            Logger.debug(TAG, "socket getInputStream error.");
        }
    }

    /**
     * running only becomes true after the connect thread has started both readers. A stop before
     * that first waits for the connect thread to finish; if no connection was made, it then returns
     * without closing the socket or joining any reader thread.
     */
    public boolean stop() {
        // Waits for the connect attempt, which can take up to two 4000 ms connects plus two 200 ms
        // sleeps, so 8.4 s at most. The thread check skips the join when stop is called on the
        // connect thread itself, such as from a listener callback, because a thread joining itself
        // would never return.
        if (!running && connectThread != null && connectThread != Thread.currentThread()) {
            try {
                connectThread.join();
            } catch (InterruptedException e) {
                Logger.error(TAG, "Error join RemoteSocketThread");
            }
        }
        if (!running) {
            return true;
        }

        // Cleared first, so a second call returns at the check above.
        running = false;

        // running ends the timed waits in getNextEvent, and running2 ends the EventReader loop.
        if (eventReader != null) {
            eventReader.running = false;
            eventReader.running2 = false;
        }
        if (packetReader != null) {
            packetReader.running = false;
        }
        // Drops the session key from the packer. start sets a new key on the next session.
        inputManager.clearKey();

        clearCapabilities();

        // Closing the socket makes a blocked read or write on it fail, which lets the reader
        // threads reach their flag check. onDisconnected is skipped if shutdown throws.
        if (socket != null) {
            try {
                socket.shutdownInput();
                socket.close();
                if (null != listener) {
                    listener.onDisconnected();
                }
            } catch (IOException e) {
                Logger.error(TAG, "Error shutdown");
            }
        }

        // running is set as the last step of ConnectTask.run, so this join returns once that
        // method exits.
        if (connectThread != null) {
            try {
                connectThread.join();
            } catch (InterruptedException e) {
                Logger.error(TAG, "Error join RemoteSocketThread");
            }
        }

        // After the flags are cleared, the event thread exits within at most one 500 ms poll, plus
        // any write in progress.
        if (eventReaderThread != null) {
            try {
                eventReaderThread.join();
            } catch (InterruptedException e) {
                Logger.error(TAG, "Error join EventHandleThread");
            }
        }

        // A read blocked on the closed socket throws IOException. The reader then clears its flag
        // and also calls onDataError, so a stop can be followed by that callback.
        if (packetReaderThread != null) {
            try {
                packetReaderThread.join();
            } catch (InterruptedException e) {
                Logger.error(TAG, "Error join ControllerPacketReadThread");
            }
        }
        // Returns true on every path.
        return true;
    }

    /**
     * The control port comes from remotePort. The connect thread starts before deviceType
     * and the type tables are filled, and these are filled on the calling thread while the connect
     * runs. Always returns true; a connect failure is reported through listener.onConnectedFail.
     */
    public boolean start(ProjectionDevice device, MediaFormats format, int remotePort, RtspCapability rtspCapability) {
        remoteIp = device.getRemoteIpAddress();
        this.remotePort = remotePort;
        localIp = device.getLocalIpAddress();
        // The session key and crypto type must be on the packer before the EventReader thread
        // writes its first event.
        inputManager.setKey(device.getSessionKey());
        inputManager.setCryptoType(rtspCapability.getSinkType());
        inputManager.setVideoDimensions(format.getVideoWidth(), format.getVideoHeight());

        // Each call creates a new task and thread and overwrites the earlier references.
        connectTask = new ConnectTask();
        connectThread = new Thread(connectTask, "RemoteController");
        connectThread.start();

        deviceType = rtspCapability.getSourceType();

        // Until these tables are filled, addInputEvent refuses every event as unsupported.
        fillSupportCategoryType(rtspCapability);
        fillSupportEventType(rtspCapability);

        return true;
    }

    class ConnectTask implements Runnable {
        /**
         * Creates the socket and tries to connect it. On success or failure it tells the listener,
         * on the connect thread. If binding to localIp fails, the error is only logged and the
         * socket still tries to connect without a bound local address.
         */
        private boolean connectSocket() {
            socket = new Socket();
            if (localIp != null && !TextUtils.isEmpty(localIp)) {
                try {
                    socket.bind(new InetSocketAddress(localIp, 0));
                } catch (IOException e) {
                    Logger.error(TAG, "IOException.");
                }
            }

            // The counter starts at 1 and the loop runs while it is 0 or more. There are two
            // attempts: the first failure leaves 0, the second leaves -1, and each failure is
            // followed by a 200 ms sleep.
            int retryTimes = 1;
            while (!socket.isConnected() && 0 <= retryTimes) {
                try {
                    // Each attempt waits at most 4000 ms. A success makes isConnected true, which
                    // ends the loop.
                    socket.connect(new InetSocketAddress(remoteIp, remotePort), 4000);
                } catch (IOException e) {
                    Logger.debug(TAG, "socket connect error.");
                    retryTimes--;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ee) {
                        Logger.error(TAG, "sleep error.");
                    }
                }
            }
            if (!socket.isConnected()) {
                Logger.debug(TAG, "socket onConnectedFail.");
                if (null != listener) {
                    listener.onConnectedFail();
                } else {
                    Logger.debug(TAG, "mRemoteListener is null.");
                }
                return false;
            } else {
                if (null != listener) {
                    listener.onConnectedSuccess();
                }
            }
            return true;
        }

        /**
         * Both flags are true before the thread starts, so the loop's first check and the first
         * poll both pass.
         */
        private void startEventReader() {
            Logger.debug(TAG, "createInputEventReader");
            eventReader = new EventReader();
            eventReader.running = true;
            eventReaderThread = new Thread(eventReader, "EventReader");
            eventReader.running2 = true;
            eventReaderThread.start();
        }

        private void startPacketReader() {
            Logger.debug(TAG, "crateControllerPacketReader");
            packetReader = new PacketReader();
            packetReaderThread = new Thread(packetReader, "PacketReader");
            packetReaderThread.start();
        }

        @Override
        public void run() {
            // If the connect fails, the readers never start and running stays false. stop then
            // returns right after joining this thread.
            if (!connectSocket()) {
                return;
            }
            startEventReader();
            startPacketReader();
            // Set only after both reader threads have started, which is what lets stop know there
            // is a session to tear down.
            running = true;
        }
    }

    /**
     * The consumer side of EventQueue. Each pass of run takes one event, or null after a 500 ms
     * timeout, and writes it to the socket stream.
     */
    class EventReader extends EventQueue implements Runnable {
        /**
         * The loop flag for run. It is separate from the inherited running flag, which only
         * getNextEvent checks.
         */
        boolean running2;

        EventReader() {
            running2 = true;
        }

        /**
         * A write failure is reported through onDataError but does not stop the loop; later events are
         * still written to the same stream.
         */
        private void handleEvent(RemoteCtrlEvent event, DataOutputStream outputStream) {
            if (null == event) {
                return;
            }
            try {
                // Only key events take deviceType. Each of the other event classes has its own
                // writer method on the packer.
                if (event instanceof RemoteCtrlKeyEvent) {
                    Logger.debug(TAG, "handleEvents KeyEvent");
                    RemoteCtrlPacker.getInstance().writeKeyEvent(deviceType, ((RemoteCtrlKeyEvent) event).getKeyEvent(), outputStream);
                } else if (event instanceof RemoteCtrlMotionEvent) {
                    Logger.debug(TAG, "handleEvents MotionEvent");
                    RemoteCtrlPacker.getInstance().writeMotionEvent(((RemoteCtrlMotionEvent) event).getMotionEvent(), outputStream);
                } else if (event instanceof RemoteCtrlVirtualKeyEvent) {
                    Logger.debug(TAG, "handleEvents RemoteCtrlVirtualKeyEvent");
                    RemoteCtrlPacker.getInstance().writeVirtualKeyEvent(((RemoteCtrlVirtualKeyEvent) event), outputStream);
                } else if (event instanceof RemoteCtrlInputMethodEvent) {
                    Logger.debug(TAG, "handleEvents RemoteCtrlInputMethodEvent");
                    RemoteCtrlPacker.getInstance().writeVirtualInputEvent(((RemoteCtrlInputMethodEvent) event), outputStream);
                } else if (event instanceof RemoteCtrlWheelEvent) {
                    Logger.debug(TAG, "handleEvents RemoteCtrlWheelEvent");
                    RemoteCtrlPacker.getInstance().writeWheelEvent(((RemoteCtrlWheelEvent) event), outputStream);
                } else {
                    Logger.error(TAG, "Unknown Input event");
                }
            } catch (IOException e) {
                Logger.error(TAG, "convertEvent2UibcFormat write error");
                if (null != listener) {
                    listener.onDataError();
                }
            }
        }

        /**
         * A SocketException from any of the three option setters skips creating the stream, so
         * outputStream keeps its previous value. TCP_NODELAY sends each small event packet
         * immediately instead of holding it for Nagle batching.
         */
        private void initOutputStream() {
            try {
                socket.setTrafficClass(0x10);
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                try {
                    outputStream = new DataOutputStream(socket.getOutputStream());
                } catch (IOException e) {
                    if (null != listener) {
                        listener.onDataError();
                    }
                    Logger.debug(TAG, "socket getOutputStream error.");
                }
            } catch (SocketException e) {
                if (null != listener) {
                    listener.onDataError();
                }
                Logger.debug(TAG, "socket setKeepAlive error.");
            }
        }

        @Override
        public void run() {
            Logger.debug(TAG, "InputEventReader run");
            // The stream is created on this thread, after the socket is connected and before the
            // first event is handled.
            initOutputStream();
            while (running2) {
                RemoteCtrlEvent event = getNextEvent();
                // A null event from a timeout returns at once inside handleEvent.
                handleEvent(event, outputStream);
            }
        }
    }

    /**
     * Reads incoming packets until running is cleared or a read fails. A read error is reported
     * through onDataError and ends the loop; there is a 3 ms pause between reads.
     */
    class PacketReader implements Runnable {
        /**
         * Cleared by stop or by the first read error.
         */
        boolean running;

        PacketReader() {
            running = true;
        }

        @Override
        public void run() {
            initInputStream();
            while (running) {
                try {
                    // The read blocks on the socket stream until a packet arrives or the socket
                    // fails.
                    RemoteCtrlPacker.getInstance().readPacket(inputStream);
                } catch (IOException e) {
                    Logger.error(TAG, "read packet error");
                    running = false;
                    if (null != listener) {
                        listener.onDataError();
                    }
                }
                try {
                    // Even after a read error, this sleep still runs once before the loop checks
                    // its flag and exits.
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    Logger.error(TAG, "sleep error");
                }
            }
        }
    }

    /**
     * The public entry point. It returns false when the type is not supported or the socket is not
     * yet connected, and true once the event is queued.
     */
    public boolean addInputEvent(RemoteCtrlEvent event) {
        return addInputEventInQueue(event);
    }

    /**
     * The range and device-type checks only log. The value is stored as true in every case, so for
     * example 7 becomes a new key outside 0 to 4.
     */
    public void addCategoryInputType(int inputType) {
        Logger.error(TAG, "addCategoryInputType, type:" + inputType);
        if (inputType > 4 || inputType < 0) {
            Logger.error(TAG, "addCategoryInputType bad parameter:" + inputType);
        }
        if (inputType > 0 && deviceType == 4) {
            Logger.error(TAG, "addCategoryInputType bad parameter for hiCar:" + inputType);
        }

        categoryInputTypes.put(inputType, new Boolean(true));
    }

    /**
     * As with the category table, out-of-range values are logged and still stored. For example, -1
     * from an unknown name in the generic list becomes key -1.
     */
    public void addGenericInputType(int inputType) {
        Logger.error(TAG, "addGenericInputType, type:" + inputType);
        if (inputType > 13 ||
                inputType < 0) {
            Logger.error(TAG, "addGenericInputType bad parameter:" + inputType);
        }
        if (inputType > 4 && deviceType == 4) {
            Logger.error(TAG, "addGenericInputType bad parameter for hiCar:" + inputType);
        }
        genericInputTypes.put(inputType, new Boolean(true));
    }

    /**
     * Out-of-range values are logged but still stored as true. There is no device-type check here.
     */
    public void addVendorInputType(int inputType) {
        Logger.error(TAG, "addVendorInputType, type:" + inputType);
        if (inputType > 7 ||
                inputType < 0) {
            Logger.error(TAG, "addVendorInputType bad parameter:" + inputType);
        }
        vendorInputTypes.put(inputType, new Boolean(true));
    }
}
