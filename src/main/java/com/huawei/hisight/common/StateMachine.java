/*
 * Runs a hierarchical state machine on an Android Handler, so every message is handled on the
 * looper's thread. States are registered as a tree with addState, and transitionTo pushes the
 * initial path from the root to a state. Each message is offered to the deepest active state, then
 * to each ancestor in turn, until one returns true from processMessage. A state asks for a change
 * by calling setDestState while it processes. After dispatch, handleMessage exits states down to
 * the nearest active ancestor of the target, pushes and enters the missing path, and re-queues
 * deferred messages at the front of the queue. A message with what -1 stops the looper and clears
 * all state.
 */
package com.huawei.hisight.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public class StateMachine extends Handler {

    /**
     * Active path, with the root at index 0 and the current state at the end; every access to it
     * is synchronized on the list itself.
     */
    private final ArrayList<StateInfo> stack;

    /**
     * Scratch list filled leaf-first (the target, then its parents); pushTempStack drains it in
     * reverse so that parents land on the stack before their children.
     */
    private ArrayList<StateInfo> tempStack;

    /**
     * Registry of the tree: each added state maps to its StateInfo node, and a state must be in
     * here before it can serve as a parent or as a transition target.
     */
    private HashMap<MethodTracer, StateInfo> stateInfoMap;

    private String mName;

    /**
     * Target recorded by setDestState; handleMessage acts on it only after the current message has
     * been dispatched, and then resets it to null.
     */
    private MethodTracer destState;

    /**
     * Copies of postponed messages, sent again at the front of the queue after the next
     * transition.
     */
    private final ArrayList<Message> deferredMessages;

    public StateMachine(Looper looper, String name) {
        super(looper);
        stack = new ArrayList<>(1);
        tempStack = new ArrayList<>(1);
        stateInfoMap = new HashMap<>(1);
        deferredMessages = new ArrayList<>(1);
        this.mName = name;
    }

    public void sendMessageArg(int msgId, int arg) {
        Message msg = obtainMessage(msgId, arg, 0);
        this.sendMessage(msg);
    }

    public void sendMessageObj(int msgId, Object obj) {
        Message msg = obtainMessage(msgId, obj);
        this.sendMessage(msg);
    }

    /**
     * Registers a root state, one with no parent.
     */
    public void addState(MethodTracer state) {
        addState(state, null);
    }

    /**
     * 增加一个状态树节点
     *
     * @param state  状态树节点
     * @param parent 父节点，父节点需要提前添加到状态树中
     */
    public void addState(MethodTracer state, MethodTracer parent) {
        // A state is registered only once; a second add is logged and ignored, and the first
        // parent link is kept.
        StateInfo stateInfo = stateInfoMap.get(state);
        if (stateInfo != null) {
            logError("the state already exists.");
            return;
        }
        StateInfo parentStateInfo = null;
        // An unknown parent rejects the call, so the tree has to be built top-down.
        if (parent != null) {
            parentStateInfo = stateInfoMap.get(parent);
            if (parentStateInfo == null) {
                logError("parent not exist.");
                return;
            }
        }
        stateInfo = new StateInfo();
        stateInfo.state = state;
        stateInfo.parentInfo = parentStateInfo;
        stateInfo.active = false;

        stateInfoMap.put(state, stateInfo);
    }

    /**
     * Keeps a copy instead of msg itself, because the looper recycles a Message after
     * handleMessage returns; obtainMessage targets the copy at this handler.
     */
    public boolean deferMessage(Message msg) {
        synchronized (deferredMessages) {
            Message newMsg = obtainMessage();
            newMsg.copyFrom(msg);
            return deferredMessages.add(newMsg);
        }
    }

    /**
     * Used only in debug logs; it returns the plain decimal id (5 gives "5"), and since it is
     * public and non-final a subclass can override it.
     */
    public String whatToString(int what) {
        return "" + what;
    }

    /**
     * 提交销毁状态机消息
     */
    public void quit() {
        // Id -1 is the stop code checked in handleMessage, so teardown happens on the looper
        // thread, after the messages queued ahead of it.
        this.sendMessageWhat(-1);
    }

    /**
     * 状态机切换
     *
     * @param destState 目标State
     */
    public void transitionTo(MethodTracer destState) {

        // Pushes the whole path from the root to the target without exiting anything and then
        // enters from index 0, so it fits an empty stack; with root R and child C, transitionTo(C)
        // pushes R and then C, and enters them in that order.
        StateInfo destStateInfo = stateInfoMap.get(destState);
        if (destStateInfo == null) {
            logError("state not found " + destState);
            return;
        }

        while (destStateInfo != null) {
            tempStack.add(destStateInfo);
            destStateInfo = destStateInfo.parentInfo;
        }
        pushTempStack();
        enterStates(0);
    }

    /**
     * 获得当前的状态
     *
     * @return 当前状态
     */
    public MethodTracer getCurrentState() {
        // Null before the first transition and after quit has cleared the stack.
        synchronized (stack) {
            if (!stack.isEmpty()) {
                return stack.get(stack.size() - 1).state;
            }
        }
        return null;
    }

    /**
     * 发送指定ID的消息
     *
     * @param msgId 消息ID
     */
    public void sendMessageWhat(int msgId) {
        Message msg = obtainMessage(msgId);
        this.sendMessage(msg);
    }

    /**
     * Only records the target. The switch happens at the end of handleMessage, so a call made
     * outside processMessage waits until the next message is handled.
     */
    public void setDestState(MethodTracer state) {
        logDebug("transfer to: " + state);
        this.destState = state;
    }

    public String getCurrentStateName() {
        MethodTracer tracer = getCurrentState();
        if (tracer != null) {
            return tracer.toString();
        } else {
            return null;
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }
        logDebug("handleMessage: what = " + whatToString(msg.what));
        // 根据状态机销毁消息，退出当前线程
        if (msg.what == -1) {
            logDebug("this state machine terminated.");
            // Looper.quit() also discards messages still queued, so queued deferred messages never run.
            this.getLooper().quit();
            synchronized (stack) {
                stack.clear();
            }
            tempStack.clear();
            stateInfoMap.clear();
            deferredMessages.clear();
            return;
        }
        // With no registered states, every message is dropped.
        if (stateInfoMap.isEmpty()) {
            logError("mStateInfoMap is empty.");
            return;
        }
        StateInfo curStateInfo;
        synchronized (stack) {
            // Dispatch starts at the deepest active state, the top of the stack.
            curStateInfo = stack.get(stack.size() - 1);
        }
        // 查找能处理该消息的父状态
        while (true) {
            // 找不到则循环完整个状态树不再继续处理
            if (curStateInfo == null) {
                break;
            }
            // 判断是否处理该消息
            boolean handled = curStateInfo.state.processMessage(msg);
            // 处理该消息则跳出循环，可能进行状态切换
            if (handled) {
                break;
            } else {
                // 不处理该消息，则从父节点继续查找
                curStateInfo = curStateInfo.parentInfo;
            }
        }
        // 判断是否有状态切换
        if (destState != null) {
            // 切换状态，首先退出当前状态至公共分支，并依次退出子节点的状态
            logDebug("transfer to " + destState.toString());
            // findCommonParent fills tempStack with the target and its inactive ancestors and
            // returns the first active ancestor. With stack R,A,B and target C under R, it returns
            // R, so B and then A exit; C is then pushed at index 1 and entered. A target equal to
            // the current state B returns A, so B exits and enters again.
            exitStates(findCommonParent(destState));
            // 切换状态，再依次进入各个状态，并根据父节点处于活动状态进行剪枝
            enterStates(pushTempStack());
            // 切换之后再处理被暂存的消息
            sendDeferredMessages();
            // Reset after the transition, so a setDestState call made inside an enter or exit
            // callback during this switch is dropped.
            destState = null;
        }
    }

    /**
     * Iterates backwards while inserting at the front, so the messages end up in their original
     * order ahead of everything already queued: deferred m1,m2 gives inserts of m2 then m1, and
     * the queue becomes m1,m2,…
     */
    private void sendDeferredMessages() {
        int size = deferredMessages.size();
        for (int i = size - 1; i >= 0; --i) {
            Message msg = deferredMessages.get(i);
            sendMessageAtFrontOfQueue(msg);
        }
        deferredMessages.clear();
    }

    /**
     * Enters from fromIndex to the top in stack order, so parents are entered before children;
     * nodes below fromIndex stay as they are.
     */
    private void enterStates(int fromIndex) {
        synchronized (stack) {
            for (int i = fromIndex; i < stack.size(); i++) {
                stack.get(i).state.enter();
                stack.get(i).active = true;
            }
        }
    }

    /**
     * Pops and exits from the top until commonStateInfo is reached, so children exit before
     * parents; with null the whole stack is exited.
     */
    private void exitStates(StateInfo commonStateInfo) {
        synchronized (stack) {
            while (stack.size() > 0) {
                final StateInfo curStateInfo = stack.get(stack.size() - 1);
                // 公共分支不处理
                if (curStateInfo == commonStateInfo) {
                    break;
                }
                curStateInfo.state.exit();
                curStateInfo.active = false;
                stack.remove(stack.size() - 1);
            }
        }
    }

    private void logDebug(String msg) {
        Logger.debug(mName + "-SM", msg);
    }

    private void logError(String msg) {
        Logger.error(mName + "-SM", msg);
    }

    /**
     * 查找公共父节点并且按照状态迁移依次入栈放在临时栈中，为后续出栈状态清理和入栈状态进入操作
     *
     * @param destState 要迁移的目标节点
     * @return 返回的公共父节点，公共父节点不处理
     */
    private StateInfo findCommonParent(MethodTracer destState) {
        // The first active ancestor stops the walk, because it is already on the stack and stays
        // entered. If no ancestor is active, it returns null and tempStack holds the path to the
        // root; an unregistered target leaves tempStack empty.
        StateInfo stateInfo = stateInfoMap.get(destState);
        tempStack.clear();
        if (stateInfo != null) {
            while (stateInfo != null) {
                tempStack.add(stateInfo);
                stateInfo = stateInfo.parentInfo;
                if (stateInfo == null) {
                    break;
                }
                if (stateInfo.active) {
                    break;
                }
            }
        }
        return stateInfo;
    }

    /**
     * 将临时栈中的状态逐个入栈
     *
     * @return 返回新入栈状态在状态栈中开始位置
     */
    private int pushTempStack() {
        // Walks tempStack from its end (the outermost new ancestor) down to index 0 (the target).
        // It returns the stack size from before the push, which is the index where enterStates
        // must start.
        int index = tempStack.size() - 1;
        int indexOfStartPos;
        synchronized (stack) {
            indexOfStartPos = stack.size();
            while (index >= 0) {
                stack.add(tempStack.get(index));
                index--;
            }
        }
        tempStack.clear();
        return indexOfStartPos;
    }

    @Override
    public String toString() {
        MethodTracer currentState = getCurrentState();
        return "name=" + this.mName + " state=" + currentState;
    }

    /**
     * One tree node per registered state: parentInfo is null for a root, and active is true while
     * the node is entered and on the stack.
     */
    private static class StateInfo {
        MethodTracer state;

        StateInfo parentInfo;

        boolean active;

        @Override
        public String toString() {
            return "state=" + state.toString() + ",isActive=" + active + ",parent=" + ((parentInfo == null
                    ? "null" : parentInfo.state.toString()));
        }
    }
}
