/*
 * Rebuilds a timeline of which thread (task, software interrupt or hardware interrupt) is running
 * on one CPU, using a stream of logged kernel event records. processEvent keeps only records whose
 * event name starts with "ti.sysbios" and routes each by module name to a per-handle state
 * machine, creating one on first sight, then fires state-machine events on it. Every machine
 * shares the transition table from defineDefaultTable and reports back through setRunningTask, so
 * the running thread lives in one cached field, and getRunningTask rescans the machines when that
 * field is null. A scheduler pseudo-thread stands for the kernel when no logged thread runs but
 * some are ready. setup must run before processEvent, because the module fields start out null.
 */
package com.ti.dvt.uia.bios;

import com.ti.dvt.uia.core.UIAEngine;
import com.ti.uia.host.core.EventRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Owns every thread machine for one CPU. exeObjs, mapFSMname and mapFSMhandle must stay in step,
 * and only addTask, removeTask, reset and updateFuncInfo change them.
 */
public class Bios6Sys extends BiosSys {
    /**
     * Selects which Support name table and which thread type findOrAddTask uses. Only Task, Swi
     * and Hwi are passed to it here.
     */
    public enum ModuleID {
        Unknown,
        Idle,
        Swi,
        Clock,
        Task,
        Hwi,
        Timer,
        Semaphore,
        Event,
        Load,
        Create
    }

    public String packageName = "ti.sysbios";

    /**
     * Rebuilt from scratch by setup in a fixed order; getBuiltinModules hands out this same list
     * rather than a copy.
     */
    ArrayList<Module> modules = new ArrayList<Module>();

    /**
     * All thread machines in insertion order, including the scheduler added by the constructor.
     * Scans over this list break ties in favour of the earlier entry.
     */
    ArrayList<BiosFSM> exeObjs = new ArrayList<BiosFSM>();

    /**
     * Cached running thread. Null means unknown and makes getRunningTask scan exeObjs instead.
     */
    Bios6FSM runningTask = null;

    long cpuSpeed = 0;

    /**
     * Pseudo-thread with handle -1 that getRunningTask and postPreemption report when only the
     * kernel can be running.
     */
    KnlScheduler kernelScheduler = null;

    /**
     * Event IDs are compared by ordinal with rec.eventID, so the enum order must follow the logged
     * event numbering, with Unknown at 0 (Switch is 1, Ready is 4).
     */
    public static class TSK extends Module {
        enum EventID {
            Unknown,
            Switch,
            Sleep,
            Yield,
            Ready,
            Block,
            Exit,
            SetPri
        }

        static String Name = "ti.sysbios.knl.Task";

        public TSK() {
            super(Name);
        }
    }

    TSK tskModule = null;

    public static class CLK extends Module {
        enum EventID {
            Unknown,
            Begin,
            Tick,
            Delay
        }

        static String Name = "ti.sysbios.knl.Clock";

        public CLK() {
            super(Name);
        }
    }

    CLK clkModule = null;

    public static class SWI extends Module {
        enum EventID {
            Unknown,
            Begin,
            End,
            Post
        }

        static String Name = "ti.sysbios.knl.Swi";

        public SWI() {
            super(Name);
        }
    }

    SWI swiModule = null;

    /**
     * Starts with an empty name and adopts the first module name that matches namePattern. The
     * pattern needs at least one ".segment" after "family", for example ti.sysbios.family.a.b.Hwi.
     */
    public static class Target_HWI extends Module {
        enum EventID {
            Unknown,
            Begin,
            End
        }

        static String Name = "";

        public Target_HWI() {
            super(Name);
            namePattern = "ti\\.sysbios\\.family(\\.\\w+)+\\.Hwi";
        }

        /**
         * Until a name is adopted, matches by pattern and stores the matching name; once a name is
         * set, defers to the base class check. So the first matching module name seen decides
         * later matches.
         */
        public boolean isNameMatched(String name) {
            if (this.name == null || this.name.length() == 0) {
                if (super.namePatternMatches(name)) {
                    setName(name);
                    return true;
                }
                return false;
            } else {
                return super.isNameMatched(name);
            }
        }
    }

    Target_HWI hwiBaseModule = null;

    public static class SEM extends Module {
        enum EventID {
            Unknown,
            Post,
            Pend
        }

        static String Name = "";

        public SEM() {
            super(Name);
            // One package segment of word characters is allowed between "ti.sysbios" and
            // "Semaphore"; the name is adopted on first match, as in Target_HWI.
            namePattern = "ti\\.sysbios\\.\\w+\\.Semaphore";
        }

        public boolean isNameMatched(String name) {
            if (this.name == null || this.name.length() == 0) {
                if (super.namePatternMatches(name)) {
                    setName(name);
                    return true;
                }
                return false;
            } else {
                return super.isNameMatched(name);
            }
        }
    }

    SEM semModule = null;

    public static class EVT extends Module {
        enum EventID {
            Unknown,
            Post,
            Pend
        }

        static String Name = "";

        public EVT() {
            super(Name);
            // Same adopt-on-first-match scheme as SEM, with "Event" as the last segment.
            namePattern = "ti\\.sysbios\\.\\w+\\.Event";
        }

        public boolean isNameMatched(String name) {
            if (this.name == null || this.name.length() == 0) {
                if (super.namePatternMatches(name)) {
                    setName(name);
                    return true;
                }
                return false;
            } else {
                return super.isNameMatched(name);
            }
        }
    }

    EVT evtModule = null;

    /**
     * The predicates compare an event id with the enum ordinals, so HwiLoad is 1, SwiLoad 2,
     * CpuLoad 3 and TaskLoad 4.
     */
    public static class LOAD extends Module implements ILoadModule {
        static String Name = "ti.sysbios.utils.Load";

        enum EventID {
            Unknown,
            HwiLoad,
            SwiLoad,
            CpuLoad,
            TaskLoad
        }

        public LOAD() {
            super(Name);
        }

        public boolean isCpuLoad(int eid) {
            return (eid == EventID.CpuLoad.ordinal());
        }

        public boolean isHwiLoad(int eid) {
            return (eid == EventID.HwiLoad.ordinal());
        }

        public boolean isSwiLoad(int eid) {
            return (eid == EventID.SwiLoad.ordinal());
        }

        public boolean isTaskLoad(int eid) {
            return (eid == EventID.TaskLoad.ordinal());
        }
    }

    LOAD loadModule = null;

    public static class Support extends Module {
        enum EventID {
            Unknown,
            Task,
            Swi,
            Hwi,
            TimestampFreq
        }

        static String Name = "ti.sysbios.rta.SupportLogger";

        public TreeMap<Long, String> taskList = new TreeMap<Long, String>();

        public TreeMap<Long, String> swiList = new TreeMap<Long, String>();

        public TreeMap<Long, String> hwiList = new TreeMap<Long, String>();

        public long timestampFreq = 0;

        public Support() {
            super(Name);
        }

        public String lookupTaskName(long handle) {
            return taskList.get(handle);
        }

        public String lookupSwiName(long handle) {
            return swiList.get(handle);
        }

        public String lookupHwiName(long handle) {
            return hwiList.get(handle);
        }

        /**
         * Checks the task table, then Swi, then Hwi; if one handle is in several tables, the first
         * hit wins.
         */
        public String lookupName(long handle) {
            Long _handle = new Long(handle);
            String _name = taskList.get(_handle);
            if (_name == null) {
                _name = swiList.get(_handle);
                if (_name == null) {
                    _name = hwiList.get(_handle);
                }
            }
            return _name;
        }
    }

    Support rtaSupportModule = null;

    public ArrayList<Module> getBuiltinModules() {
        return modules;
    }

    /**
     * The map fields are initialised before this body runs, so addTask can register the scheduler
     * under handle -1 and its name right away.
     */
    public Bios6Sys(UIAEngine mgr, String cpuName) {
        super(mgr, cpuName);

        kernelScheduler = new KnlScheduler(STR_BIOS_SCHEDULER);
        kernelScheduler.setParentSys(this);
        this.addTask(kernelScheduler);
    }

    private HashMap<String, Bios6FSM> mapFSMname = new HashMap<String, Bios6FSM>();

    private HashMap<Long, Bios6FSM> mapFSMhandle = new HashMap<Long, Bios6FSM>();

    /**
     * Falls back to a linear scan only while the handle map is empty, which after construction
     * happens only after reset. The scan and the map both return the first or last registered
     * machine for that handle.
     */
    public Bios6FSM findTask(long handle) {
        if (mapFSMhandle.isEmpty()) {
            for (BiosFSM fsm : exeObjs) {
                if (fsm.getObjHandle() == handle) {
                    return (Bios6FSM)fsm;
                }
            }
            return null;
        } else {
            return mapFSMhandle.get(handle);
        }
    }

    /**
     * Name lookup with the same fallback as the handle variant. The map holds the last machine
     * registered under a name, while the scan returns the first.
     */
    public Bios6FSM findTask(String name) {
        if (mapFSMname.isEmpty()) {
            for (BiosFSM fsm : exeObjs) {
                if (fsm.getName().compareTo(name) == 0) {
                    return (Bios6FSM)fsm;
                }
            }
            return null;
        } else {
            return mapFSMname.get(name);
        }
    }

    /**
     * Returns the cached thread if set. Otherwise it returns the first machine in Running; if
     * there is none but some machine is Ready, Preempted, Yielded, Pending, Sleeping or Blocked,
     * it returns the scheduler; if all are Idle, Terminated or Unknown (or the list is empty), it
     * returns null. Example: one task Ready and one Idle gives the scheduler. The scanned result
     * is not cached.
     */
    public Bios6FSM getRunningTask() {
        if (runningTask != null) {
            return runningTask;
        }

        BiosFSM foundObj = null;
        boolean hasReadyTask = false;
        for (BiosFSM fsm : exeObjs) {
            int currState = fsm.getCurrState();
            if (currState == Bios6FSM.StateID.Running.ordinal()) {
                foundObj = fsm;
                break;
            } else if (currState != Bios6FSM.StateID.Idle.ordinal() &&
                    currState != Bios6FSM.StateID.Terminated.ordinal() &&
                    currState != Bios6FSM.StateID.Unknown.ordinal()) {
                hasReadyTask = true;
            }
        }

        if (foundObj == null && hasReadyTask) {
            foundObj = kernelScheduler;
        }

        return (Bios6FSM)foundObj;
    }

    public ArrayList<BiosFSM> getAllTasks() {
        return exeObjs;
    }

    public String getLoadModuleName() {
        return LOAD.Name;
    }

    public String getStsModuleName() {
        return null;
    }

    public String[] getBuiltinTaskNames() {
        return new String[] {STR_UNKNOWN, STR_BIOS_SCHEDULER};
    }

    /**
     * Also drops the scheduler from the list and both maps, and clears the base class's symbol
     * package and function-name cache, so function names are looked up afresh afterwards.
     */
    public void reset() {
        exeObjs.clear();
        mapFSMhandle.clear();
        mapFSMname.clear();
        setRunningTask(null);
        this._symbolPackage = null;
        this._cacheFunctionTable.clear();
    }

    /**
     * Fires Error on every machine. No Error cell is overridden in the default table, so each
     * machine, the scheduler included, goes to Unknown, and the running-thread cache is then
     * cleared.
     */
    public void restart() {
        for (BiosFSM exe : exeObjs) {
            ((Bios6FSM)exe).fireEvent(Bios6FSM.EventID.Error.ordinal());
        }

        setRunningTask(null);
        this._symbolPackage = null;
        this._cacheFunctionTable.clear();

        kernelScheduler.reset();
    }

    public void terminate() {
        reset();
    }

    public long getCpuSpeed() {
        return cpuSpeed;
    }

    public void setCpuSpeed(long speed) {
        this.cpuSpeed = speed;
    }

    /**
     * Reads rtaSupportModule, so setup must have run first; before that the field is null.
     */
    public long getTimestampSpeed() {
        return this.rtaSupportModule.timestampFreq;
    }

    public void setTimestampSpeed(long speed) {
        this.rtaSupportModule.timestampFreq = speed;
    }

    /**
     * Casts, so only Bios6FSM instances or null may be passed.
     */
    public void setRunningTask(BiosSys.BiosFSM fsm) {
        runningTask = (Bios6FSM)fsm;
    }

    /**
     * Replaces every module descriptor, so names adopted by Target_HWI, SEM or EVT are forgotten
     * and must be matched again.
     */
    public void setup() {
        modules.clear();

        tskModule = new TSK();
        modules.add(tskModule);

        clkModule = new CLK();
        modules.add(clkModule);

        swiModule = new SWI();
        modules.add(swiModule);

        hwiBaseModule = new Target_HWI();
        modules.add(hwiBaseModule);

        semModule = new SEM();
        modules.add(semModule);

        evtModule = new EVT();
        modules.add(evtModule);

        loadModule = new LOAD();
        modules.add(loadModule);

        rtaSupportModule = new Support();
        modules.add(rtaSupportModule);
    }

    /**
     * Returns the existing machine when the handle is already known, even if the type or name
     * differs, so a handle is never registered twice through this path. Any type other than Task,
     * Hwi or Swi throws.
     */
    public Bios6FSM addTask(ExeType type, String name, long handle) {
        Bios6FSM fsm = findTask(handle);
        if (fsm != null) {
            return fsm;
        }

        if (type == ExeType.Task) {
            fsm = new TskFSM(name);
        } else if (type == ExeType.Hwi) {
            fsm = new HwiFSM(name);
        } else if (type == ExeType.Swi) {
            fsm = new SwiFSM(name);
        } else {
            throw new RuntimeException();
        }
        fsm.setParentSys(this);
        fsm.objHandle = handle;

        addTask(fsm);
        return fsm;
    }

    /**
     * A second machine with an existing name replaces that name's map entry while both stay in
     * exeObjs.
     */
    private void addTask(Bios6FSM fsm) {
        if (fsm == null) {
            return;
        }

        exeObjs.add(fsm);
        mapFSMname.put(fsm.getName(), fsm);
        mapFSMhandle.put(fsm.getObjHandle(), fsm);
    }

    /**
     * Removes by the machine's current name and handle, so a rename must also update mapFSMname
     * (as updateFuncInfo does) or the old key would linger.
     */
    private void removeTask(Bios6FSM fsm) {
        if (fsm == null) {
            return;
        }

        mapFSMname.remove(fsm.getName());
        mapFSMhandle.remove(fsm.getObjHandle());
        exeObjs.remove(fsm);
    }

    public void removeTask(String name) {
        Bios6FSM fsm = findTask(name);
        removeTask(fsm);
    }

    public void removeTask(long handle) {
        Bios6FSM fsm = findTask(handle);
        removeTask(fsm);
    }

    /**
     * Returns true when the running thread reported by getRunningTask differs after the record is
     * applied. Null records, and records outside the ti.sysbios namespace, return false without
     * touching any state.
     */
    public boolean processEvent(UIAEngine.DvtEventRecord event) {
        EventRecord rec = event.getRecord();
        if (rec == null) {
            return false;
        }
        if (!rec.eventName.startsWith("ti.sysbios")) {
            return false;
        }

        // Captured before a possible restart, so a sequence gap that clears the running thread
        // still reports a change.
        Bios6FSM currentRunning = getRunningTask();
        // A gap in the record sequence puts every thread into Unknown before this record is
        // applied.
        if (event.getErrorCode().isSeqDiscontinuity()) {
            restart();
        }

        // For task records, args[0] is the source task handle. A Switch carries the incoming
        // handle in args[2] and its function in args[3].
        if (tskModule.isNameMatched(rec.moduleName)) {
            long srcHandle = rec.args[0];

            Bios6FSM srcFSM = findOrAddTask(srcHandle, ModuleID.Task);

            if (rec.eventID == TSK.EventID.Switch.ordinal()) {
                long newHandle = rec.args[2];
                Bios6FSM newFSM = findOrAddTask(newHandle, ModuleID.Task);

                //preemption
                if (currentRunning != null && currentRunning != kernelScheduler &&
                        currentRunning != newFSM) {
                    if (currentRunning != srcFSM) {
                        //preemption
                        if (currentRunning != null) {
                            currentRunning.fireEvent(Bios6FSM.EventID.Error.ordinal());
                        }
                        if (srcFSM != null) {
                            srcFSM.fireEvent(Bios6FSM.EventID.Run.ordinal(), event);
                        }
                    }
                    //out-going task, as the source and will be put out
                    if (srcFSM != null) {
                        // SwitchOut turns Running into Preempted and leaves Yielded, Pending,
                        // Sleeping, Blocked and Terminated as they are. When the scheduler or
                        // nothing was running, no SwitchOut is fired and the source keeps its
                        // state.
                        srcFSM.fireEvent(Bios6FSM.EventID.SwitchOut.ordinal(), event);
                    }
                }
                //in-coming task, as the destination
                if (newFSM != null) {
                    updateFuncInfo(newFSM, rec.args[3]);

                    // Run from Running is not in the table and would send the task to Unknown, so
                    // an already-running incoming task is left alone.
                    if (currentRunning != newFSM) {
                        newFSM.fireEvent(Bios6FSM.EventID.Run.ordinal(), event);
                    }
                }
            } else {
                if (srcFSM != null) {
                    boolean stateChanged = false;
                    int prevState = srcFSM.getCurrState();
                    if (rec.eventID == TSK.EventID.Ready.ordinal()) {
                        updateFuncInfo(srcFSM, rec.args[1]);
                        updatePriorityInfo(srcFSM, rec.args[2]);
                        stateChanged = srcFSM.fireEvent(Bios6FSM.EventID.Ready.ordinal(), event);
                    } else if (rec.eventID == TSK.EventID.Block.ordinal()) {
                        updateFuncInfo(srcFSM, rec.args[1]);
                        stateChanged = srcFSM.fireEvent(Bios6FSM.EventID.Block.ordinal(), event);
                    } else if (rec.eventID == TSK.EventID.Sleep.ordinal()) {
                        updateFuncInfo(srcFSM, rec.args[1]);
                        stateChanged = srcFSM.fireEvent(Bios6FSM.EventID.Sleep.ordinal(), event);
                    } else if (rec.eventID == TSK.EventID.Yield.ordinal()) {
                        updateFuncInfo(srcFSM, rec.args[1]);
                        stateChanged = srcFSM.fireEvent(Bios6FSM.EventID.Yield.ordinal(), event);
                    } else if (rec.eventID == TSK.EventID.Exit.ordinal()) {
                        updateFuncInfo(srcFSM, rec.args[1]);
                        stateChanged = srcFSM.fireEvent(Bios6FSM.EventID.Exit.ordinal(), event);
                    } else if (rec.eventID == TSK.EventID.SetPri.ordinal()) {
                        updateFuncInfo(srcFSM, rec.args[1]);
                        updatePriorityInfo(srcFSM, rec.args[3]);
                    }

                    // When a running task leaves Running (for example Block takes it to Blocked),
                    // the scheduler is marked running, overriding the null that fireEvent had just
                    // stored.
                    if (prevState == Bios6FSM.StateID.Running.ordinal() && stateChanged) {
                        setRunningTask(kernelScheduler);
                    }
                }
            }
        } else if (swiModule.isNameMatched(rec.moduleName)) {
            // Swi records carry the Swi handle in args[0]; Begin and Post carry its function in
            // args[1], and Post carries its priority in args[2].
            long srcHandle = rec.args[0];

            Bios6FSM srcFSM = findOrAddTask(srcHandle, ModuleID.Swi);

            if (srcFSM != null) {
                if (rec.eventID == SWI.EventID.Begin.ordinal()) {
                    updateFuncInfo(srcFSM, rec.args[1]);
                    srcFSM.fireEvent(Bios6FSM.EventID.Run.ordinal(), event);
                } else if (rec.eventID == SWI.EventID.End.ordinal()) {
                    srcFSM.fireEvent(Bios6FSM.EventID.Done.ordinal(), event);
                } else if (rec.eventID == SWI.EventID.Post.ordinal()) {
                    updateFuncInfo(srcFSM, rec.args[1]);
                    updatePriorityInfo(srcFSM, rec.args[2]);

                    // Only an Idle or Unknown Swi becomes Ready on a post, because Ready from
                    // Running would otherwise pull a running Swi back to Ready.
                    if (srcFSM.getCurrState() == Bios6FSM.StateID.Idle.ordinal() ||
                        srcFSM.getCurrState() == Bios6FSM.StateID.Unknown.ordinal()) {
                        srcFSM.fireEvent(Bios6FSM.EventID.Ready.ordinal(), event);
                    }
                }
            }
        } else if (hwiBaseModule.isNameMatched(rec.moduleName)) {
            // Hwi Begin moves the machine to Running and End moves it back to Idle; args[1] on
            // Begin is the handler function.
            long srcHandle = rec.args[0];

            Bios6FSM srcFSM = findOrAddTask(srcHandle, ModuleID.Hwi);

            if (srcFSM != null) {
                if (rec.eventID == Target_HWI.EventID.Begin.ordinal()) {
                    updateFuncInfo(srcFSM, rec.args[1]);
                    srcFSM.fireEvent(Bios6FSM.EventID.Run.ordinal(), event);
                } else if (rec.eventID == Target_HWI.EventID.End.ordinal()) {
                    srcFSM.fireEvent(Bios6FSM.EventID.Done.ordinal(), event);
                }
            }
        } else if (loadModule.isNameMatched(rec.moduleName)) {
            //do nothing
        }

        Bios6FSM newRunning = getRunningTask();
        return (currentRunning != newRunning);
    }

    /**
     * Shortens names that start with "ti_" and end in "__E", "__F" or "__I" to their last two
     * underscore parts. Example: "ti_sysbios_knl_Task_sleep__E" loses its suffix, then the
     * second-to-last '_' gives "..Task_sleep". If there is only one '_' after the first character,
     * the suffix is still stripped but no ".." is added. Other names and null come back unchanged.
     */
    private String toShortName(String funcName) {
        String shortName = funcName;
        if (funcName != null) {
            if (funcName.startsWith("ti_") &&
                    (funcName.endsWith("__E") || funcName.endsWith("__F") ||
                     funcName.endsWith("__I"))) {
                shortName = funcName.substring(0, funcName.length() - 3);
                int idxSeparator = shortName.lastIndexOf('_');
                if (idxSeparator > 0) {
                    idxSeparator = shortName.lastIndexOf('_', idxSeparator - 1);
                    if (idxSeparator > 0) {
                        shortName = ".." + shortName.substring(idxSeparator + 1);
                    }
                }
            }
        }
        return shortName;
    }

    /**
     * Masks a handle to the target word size: 1, 2 or 4 keeps the low 8, 16 or 32 bits. For
     * example -1 with size 4 becomes 0xffffffff, printed as "ffffffff". Any other size, or any
     * exception on the way, returns the value as given.
     */
    private long toUnsigned(long value) {
        try {
            int argSize = uiaEngine.getEndpoint(cpuName).getMetaModel().getWordSize();
            switch (argSize) {
                case 1: return (value & 0x000000ffL);
                case 2: return (value & 0x0000ffffL);
                case 4: return (value & 0xffffffffL);
                default: return value;
            }
        } catch (Exception e) {
            return value;
        }
    }

    private void updateFuncInfo(Bios6FSM fsm, long funcHandle) {
        if (fsm.funcHandle == Long.MIN_VALUE) {
            String funcName = lookupFunctionName(funcHandle);
            funcName = toShortName(funcName);
            if (funcName == null) {
                funcName = "func@" + Long.toHexString(toUnsigned(funcHandle));
            } else {
                funcName = funcName + "()";
            }
            fsm.setFuncInfo(funcHandle, funcName);
            if (fsm.getName().startsWith("@")) {
                mapFSMname.remove(fsm.getName());
                fsm.setName(funcName);
                mapFSMname.put(funcName, fsm);
            }
        }
    }

    /**
     * Truncates to int; setPriority is called only when the value differs.
     */
    private void updatePriorityInfo(Bios6FSM fsm, long priority) {
        int iPriority = (int)priority;
        if (fsm.priority != iPriority) {
            fsm.setPriority(iPriority);
        }
    }

    private Bios6FSM findOrAddTask(long handle, ModuleID modID) {
        Bios6FSM fsm = findTask(handle);
        ExeType type = ExeType.Task;
        if (fsm == null && handle != 0) {
            String taskName = null;
            if (rtaSupportModule != null) {
                if (modID == ModuleID.Task) {
                    taskName = rtaSupportModule.lookupTaskName(handle);
                } else if (modID == ModuleID.Hwi) {
                    taskName = rtaSupportModule.lookupHwiName(handle);
                    type = ExeType.Hwi;
                } else if (modID == ModuleID.Swi) {
                    taskName = rtaSupportModule.lookupSwiName(handle);
                    type = ExeType.Swi;
                }
                if (taskName == null) {
                    taskName = "@" + Long.toHexString(toUnsigned(handle));
                }
                fsm = addTask(type, taskName, handle);
            }
        }
        return fsm;
    }

    /**
     * StateID and EventID ordinals are used directly as table indices and as the state values the
     * base class stores.
     */
    public static abstract class Bios6FSM extends BiosFSM {
        public enum StateID {
            Idle,
            Terminated,
            Unknown,
            Ready,
            Preempted,
            Yielded,
            Running,
            Pending,
            Sleeping,
            Blocked
        }

        public enum EventID {
            Error,
            Exit,
            Delete,
            Ready,
            Run,
            Done,
            SwitchOut,
            Interrupt,
            Yield,
            EvtPend,
            SemPend,
            Sleep,
            Block
        }

        public Bios6FSM(String name) {
            super.setName(name);
            super.setCurrState(StateID.Idle.ordinal());
        }

        public void reset() {
            super.setCurrState(StateID.Idle.ordinal());
        }

        /**
         * One reusable Event per EventID, indexed by ordinal. fireEvent overwrites its data on
         * every firing, so an Event must not be held across firings. The list stays empty until
         * defineDefaultTable runs.
         */
        ArrayList<Event> fsmEventObjs = new ArrayList<Event>();

        private void createEventObjs() {
            EventID[] events = EventID.values();
            int nEvents = events.length;
            fsmEventObjs.clear();
            for (int e = 0; e < nEvents; e++) {
                Event eventObj = createEvent(e);
                fsmEventObjs.add(eventObj);
            }
        }

        /**
         * Builds a table indexed [event][state] in which every cell starts with Unknown as its
         * next state. Any pair not set below, such as Done while Ready or Run while Running, sends
         * the machine to Unknown. Cells are named "Event:State".
         */
        protected void defineDefaultTable(BiosFSM parent) {
            StateID[] _states = StateID.values();
            EventID[] _events = EventID.values();

            int nStates = _states.length;
            int nEvents = _events.length;
            Transition[][]transTable = new Transition[nEvents][nStates];

            states.clear();
            for (int s = 0; s < nStates; s++) {
                states.add(s, new State(_states[s].name(), s));
                for (int e = 0; e < nEvents; e++) {
                    transTable[e][s] = new Transition(parent,
                        _events[e].name() +":" + _states[s].name(),
                        StateID.Unknown.ordinal(), null, null);
                }
            }

            createEventObjs();

            transTable[EventID.Exit.ordinal()][StateID.Unknown.ordinal()].nextState = StateID.Terminated.ordinal();
            transTable[EventID.Exit.ordinal()][StateID.Running.ordinal()].nextState = StateID.Terminated.ordinal();

            transTable[EventID.Delete.ordinal()][StateID.Ready.ordinal()].nextState = StateID.Terminated.ordinal();
            transTable[EventID.Delete.ordinal()][StateID.Blocked.ordinal()].nextState = StateID.Terminated.ordinal();

            transTable[EventID.Ready.ordinal()][StateID.Idle.ordinal()].nextState = StateID.Ready.ordinal();
            transTable[EventID.Ready.ordinal()][StateID.Unknown.ordinal()].nextState = StateID.Ready.ordinal();
            transTable[EventID.Ready.ordinal()][StateID.Running.ordinal()].nextState = StateID.Ready.ordinal();
            transTable[EventID.Ready.ordinal()][StateID.Pending.ordinal()].nextState = StateID.Ready.ordinal();
            transTable[EventID.Ready.ordinal()][StateID.Sleeping.ordinal()].nextState = StateID.Ready.ordinal();
            transTable[EventID.Ready.ordinal()][StateID.Blocked.ordinal()].nextState = StateID.Ready.ordinal();

            transTable[EventID.Run.ordinal()][StateID.Idle.ordinal()].nextState = StateID.Running.ordinal();
            transTable[EventID.Run.ordinal()][StateID.Unknown.ordinal()].nextState = StateID.Running.ordinal();
            transTable[EventID.Run.ordinal()][StateID.Ready.ordinal()].nextState = StateID.Running.ordinal();
            transTable[EventID.Run.ordinal()][StateID.Preempted.ordinal()].nextState = StateID.Running.ordinal();
            transTable[EventID.Run.ordinal()][StateID.Yielded.ordinal()].nextState = StateID.Running.ordinal();
            transTable[EventID.Run.ordinal()][StateID.Pending.ordinal()].nextState = StateID.Running.ordinal();
            transTable[EventID.Run.ordinal()][StateID.Sleeping.ordinal()].nextState = StateID.Running.ordinal();
            transTable[EventID.Run.ordinal()][StateID.Blocked.ordinal()].nextState = StateID.Running.ordinal();

            transTable[EventID.Done.ordinal()][StateID.Running.ordinal()].nextState = StateID.Idle.ordinal();

            // SwitchOut keeps suspended or terminated states unchanged and turns Running into
            // Preempted.
            transTable[EventID.SwitchOut.ordinal()][StateID.Yielded.ordinal()].nextState = StateID.Yielded.ordinal();
            transTable[EventID.SwitchOut.ordinal()][StateID.Running.ordinal()].nextState = StateID.Preempted.ordinal();
            transTable[EventID.SwitchOut.ordinal()][StateID.Pending.ordinal()].nextState = StateID.Pending.ordinal();
            transTable[EventID.SwitchOut.ordinal()][StateID.Sleeping.ordinal()].nextState = StateID.Sleeping.ordinal();
            transTable[EventID.SwitchOut.ordinal()][StateID.Blocked.ordinal()].nextState = StateID.Blocked.ordinal();
            transTable[EventID.SwitchOut.ordinal()][StateID.Terminated.ordinal()].nextState = StateID.Terminated.ordinal();

            transTable[EventID.Interrupt.ordinal()][StateID.Running.ordinal()].nextState = StateID.Preempted.ordinal();

            transTable[EventID.Yield.ordinal()][StateID.Running.ordinal()].nextState = StateID.Yielded.ordinal();

            transTable[EventID.EvtPend.ordinal()][StateID.Running.ordinal()].nextState = StateID.Pending.ordinal();
            transTable[EventID.SemPend.ordinal()][StateID.Running.ordinal()].nextState = StateID.Pending.ordinal();

            transTable[EventID.Sleep.ordinal()][StateID.Running.ordinal()].nextState = StateID.Sleeping.ordinal();
            transTable[EventID.Sleep.ordinal()][StateID.Blocked.ordinal()].nextState = StateID.Sleeping.ordinal();

            transTable[EventID.Block.ordinal()][StateID.Running.ordinal()].nextState = StateID.Blocked.ordinal();
            // Block while already Pending, Sleeping or Terminated leaves the state unchanged
            // instead of falling to Unknown.
            transTable[EventID.Block.ordinal()][StateID.Pending.ordinal()].nextState = StateID.Pending.ordinal();
            transTable[EventID.Block.ordinal()][StateID.Sleeping.ordinal()].nextState = StateID.Sleeping.ordinal();
            transTable[EventID.Block.ordinal()][StateID.Terminated.ordinal()].nextState = StateID.Terminated.ordinal();

            super.setStateTable(transTable);
        }

        public boolean fireEvent(int id, Object data) {
            Event e = fsmEventObjs.get(id);
            e.data = data;
            return fireEvent(e);
        }

        public boolean fireEvent(int id) {
            return fireEvent(id, null);
        }

        /**
         * After the base transition, entering Running makes this machine the parent's running
         * thread, and leaving Running clears it. The record timestamp is stored only when the
         * state actually changed and data is present, and data must then be a DvtEventRecord.
         * Returns whether the state changed.
         */
        public boolean fireEvent(Event e) {
            int prevState = getCurrState();
            super.event(e);
            int currState = getCurrState();

            if (parentSys != null) {
                if (currState == StateID.Running.ordinal()) {
                    parentSys.setRunningTask(this);
                } else if (prevState == StateID.Running.ordinal() &&
                        currState != StateID.Running.ordinal()) {
                    parentSys.setRunningTask(null);
                }
            }

            boolean stateChanged = (currState != prevState);
            if (stateChanged && e.data != null) {
                long eventTime = (((UIAEngine.DvtEventRecord)e.data).getRecord()).timestamp;
                setStateChangeTime(eventTime);
            }
            return stateChanged;
        }

        public BiosSys getParentSys() {
            return parentSys;
        }

        public void setParentSys(BiosSys parent) {
            this.parentSys = parent;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }

    enum ProfileState {
        Unknown,
        Create,
        Enter,
        Halt,
        Resume,
        Exit,
        Terminate
    }

    /**
     * Task machine that also keeps a Profile of inclusive and exclusive execution time across
     * enter, halt, resume and exit.
     */
    public class TskFSM extends Bios6FSM {
        /**
         * Long.MIN_VALUE marks an unset timestamp, and the NaN times stay NaN until enter sets
         * them to zero.
         */
        public class Profile {
            ProfileState pst = ProfileState.Unknown;

            double incTime = Double.NaN;
            double excTime = Double.NaN;

            long enterTime = Long.MIN_VALUE;
            long haltTime = Long.MIN_VALUE;
            long resumeTime = Long.MIN_VALUE;
            long exitTime = Long.MIN_VALUE;

            long count = 0;

            public Profile() {
                this.create();
            }

            public void create() {
                reset();
                pst = ProfileState.Create;
            }

            public void terminate(long time) {
                pst = ProfileState.Terminate;
            }

            /**
             * Starts a new measurement and counts it; resumeTime is set to Long.MAX_VALUE.
             */
            public void enter(long time) {
                enterTime = time;
                haltTime = Long.MIN_VALUE;
                resumeTime = Long.MAX_VALUE;
                incTime = 0;
                excTime = 0;
                pst = ProfileState.Enter;
                count++;
            }

            /**
             * Adds the time since enter to excTime. Example: enter at 100 and halt at 150 adds 50.
             */
            public void halt(long time) {
                haltTime = time;
                if (enterTime != Long.MIN_VALUE && haltTime != Long.MIN_VALUE) {
                    excTime += haltTime - enterTime;
                }
                pst = ProfileState.Halt;
            }

            public void resume(long time) {
                resumeTime = time;
                pst = ProfileState.Resume;
            }

            /**
             * Adds exit minus enter to incTime, and when the last step was a resume, adds exit
             * minus resume to excTime. Example: enter 100, halt 150, resume 180, exit 200 gives
             * inclusive 100 and exclusive 50 + 20 = 70.
             */
            public void exit(long time) {
                exitTime = time;
                if (enterTime != Long.MIN_VALUE && exitTime != Long.MIN_VALUE) {
                    incTime += exitTime - enterTime;
                }
                if (pst == ProfileState.Resume && resumeTime != Long.MIN_VALUE &&
                        exitTime != Long.MIN_VALUE) {
                    excTime += exitTime - resumeTime;
                }
                pst = ProfileState.Exit;
            }

            public void reset() {
                enterTime = Long.MIN_VALUE;
                haltTime = Long.MIN_VALUE;
                resumeTime = Long.MIN_VALUE;
                exitTime = Long.MIN_VALUE;

                incTime = Double.NaN;
                excTime = Double.NaN;

                pst = ProfileState.Unknown;
                count = 0;
            }
        }

        Profile prof;

        public TskFSM(String name) {
            super(name);
            exeType = ExeType.Task;
            super.defineDefaultTable(this);

            prof = new Profile();
        }

        /**
         * The first matching branch wins, and getCurrState() is the state the event is applied to.
         * Events without a record only reset the profile on Ready. Idle plus Ready resets it;
         * Ready plus Run enters only while count is 0; Run while suspended resumes; a suspending
         * event while Running halts; Exit records the exit.
         */
        public void preAction(Event event) {
            if (event.data == null) {
                if (event.id == Bios6FSM.EventID.Ready.ordinal()) {
                    prof.reset();
                }
                return;
            }

            long eventTime = (((UIAEngine.DvtEventRecord)event.data).getRecord()).timestamp;

            int currState = getCurrState();
            if (currState == StateID.Idle.ordinal() &&
                    event.id == Bios6FSM.EventID.Ready.ordinal()) {
                prof.reset();
            } else if (currState == StateID.Ready.ordinal() &&
                    event.id == Bios6FSM.EventID.Run.ordinal()) {
                if (prof.count == 0) {
                    prof.enter(eventTime);
                }
            } else if (event.id == EventID.Run.ordinal() && isSuspended()) {
                prof.resume(eventTime);
            } else if (currState == Bios6FSM.StateID.Running.ordinal() &&
                    isSuspending(event.id)) {
                prof.halt(eventTime);
            } else if (event.id == Bios6FSM.EventID.Exit.ordinal()) {
                prof.exit(eventTime);
            } else if ((event.id == EventID.SwitchOut.ordinal() && isSuspended()) ||
                        (event.id == EventID.Ready.ordinal() && (isSuspended() ||
                        currState == StateID.Unknown.ordinal())) || (isSuspending(event.id) &&
                        isSuspended()) || currState == Bios6FSM.StateID.Unknown.ordinal()) {
            }
        }

        /**
         * Events that take a running task off the CPU without ending it.
         */
        private boolean isSuspending(int evtID) {
            if (evtID == EventID.Block.ordinal() || evtID == EventID.EvtPend.ordinal() ||
                evtID == EventID.Interrupt.ordinal() || evtID == EventID.SemPend.ordinal() ||
                evtID == EventID.Sleep.ordinal() || evtID == EventID.SwitchOut.ordinal() ||
                evtID == EventID.Yield.ordinal()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * States in which a task has been started but is not currently running.
         */
        private boolean isSuspended() {
            int currState = getCurrState();
            if (currState == Bios6FSM.StateID.Blocked.ordinal() ||
                currState == Bios6FSM.StateID.Pending.ordinal() ||
                currState == Bios6FSM.StateID.Sleeping.ordinal() ||
                currState == Bios6FSM.StateID.Preempted.ordinal() || currState == Bios6FSM.StateID.Yielded.ordinal()) {
                return true;
            }

            return false;
        }

        public void postAction(Event event) {
            super.postAction(event);
        }

        /**
         * Returns to Idle and then fires Ready with no record, so the task ends Ready with its
         * profile cleared.
         */
        public void reset() {
            super.reset();
            super.fireEvent(Bios6FSM.EventID.Ready.ordinal());
        }

        public int getErrorState() {
            return Bios6FSM.StateID.Unknown.ordinal();
        }
    }

    /**
     * Interrupt machines start Ready, so a fresh Swi or Hwi counts as ready in getRunningTask and
     * hasReadySwi until it first runs and finishes.
     */
    public class InterruptFSM extends Bios6FSM {
        public InterruptFSM(String name) {
            super(name);
            exeType = ExeType.Swi;
            super.defineDefaultTable(this);
            super.setCurrState(StateID.Ready.ordinal());
        }

        /**
         * On Run, switches out the current thread first, so a task or interrupt that was running
         * becomes Preempted. Example: a Hwi beginning during a Swi leaves the Swi Preempted.
         */
        public void preAction(Event event) {
            if (event.id == EventID.Run.ordinal()) {
                prePreemption(event.data);
            }
        }

        public void postAction(Event event) {
            if (event.id == EventID.Done.ordinal()) {
                postPreemption(event.data);
            } else if(event.id == EventID.Error.ordinal()) {
                resetPreemption(event.data);
            }
        }

        /**
         * Run to Idle, then Done; the table has Done only from Running, so from Idle it leads to
         * Unknown.
         */
        public void reset() {
            super.reset();
            resetPreemption(null);
            super.fireEvent(Bios6FSM.EventID.Done.ordinal());
        }

        public int getErrorState() {
            return Bios6FSM.StateID.Unknown.ordinal();
        }

        /**
         * Only a first start (from Ready, Idle or Unknown) switches out the running thread;
         * resuming an interrupt that was itself Preempted does not. The running thread may be the
         * scheduler.
         */
        private void prePreemption(Object data) {
            if (getCurrState() == Bios6FSM.StateID.Ready.ordinal() ||
                    getCurrState() == Bios6FSM.StateID.Idle.ordinal() ||
                    getCurrState() == Bios6FSM.StateID.Unknown.ordinal()) {
                Bios6FSM curr = (Bios6FSM)parentSys.getRunningTask();
                if (curr != null) {
                    curr.fireEvent(Bios6FSM.EventID.SwitchOut.ordinal(), data);
                }
            }
        }

        /**
         * Picks what runs after an interrupt ends. The most recently preempted Swi or Hwi resumes
         * first; otherwise any ready Swi makes the scheduler current. Otherwise a preempted task
         * resumes unless a different ready task ranks higher, in which case the scheduler is
         * marked. With nothing preempted, the cache is cleared so that the next getRunningTask
         * scans. Example: task A is preempted by a Hwi, and when the Hwi ends with no other task
         * ready, A resumes Running.
         */
        private void postPreemption(Object data) {
            Bios6FSM preemptedTask = (Bios6FSM)kernelScheduler.findNextPreempted();
            if (preemptedTask != null) {
                if (preemptedTask.exeType == BiosSys.ExeType.Hwi) {
                    preemptedTask.fireEvent(Bios6FSM.EventID.Run.ordinal(), data);
                    return;
                } else if (preemptedTask.exeType == BiosSys.ExeType.Swi) {
                    preemptedTask.fireEvent(Bios6FSM.EventID.Run.ordinal(), data);
                    return;
                }
            }

            if (kernelScheduler.hasReadySwi()) {
                parentSys.setRunningTask(kernelScheduler);
                return;
            }

            Bios6FSM readyTask = (Bios6FSM)kernelScheduler.findNextReadyTask();
            if (preemptedTask != null) {
                if (readyTask != null && readyTask != preemptedTask) {
                    parentSys.setRunningTask(kernelScheduler);
                } else {
                    preemptedTask.fireEvent(Bios6FSM.EventID.Run.ordinal(), data);
                }
            } else {
                parentSys.setRunningTask(null);
            }
        }

        private void resetPreemption(Object data) {
            return;
        }
    }

    /**
     * Swi machine that takes all of its behaviour from InterruptFSM.
     */
    public class SwiFSM extends InterruptFSM {
        public SwiFSM(String name) {
            super(name);
            exeType = ExeType.Swi;
        }

        public void preAction(Event event) {
            super.preAction(event);
        }

        public void postAction(Event event) {
            super.postAction(event);
        }
    }

    /**
     * Hwi machine; its exeType lets postPreemption and findNextPreempted tell it apart from Swi
     * and task machines.
     */
    public class HwiFSM extends InterruptFSM {
        public HwiFSM(String name) {
            super(name);
            exeType = ExeType.Hwi;
        }

        public void preAction(Event event) {
            super.preAction(event);
        }

        public void postAction(Event event) {
            super.postAction(event);
        }
    }

    /**
     * Uses the task table. Handle -1 keeps it apart from real handles in mapFSMhandle, and its
     * reset does nothing.
     */
    private class KnlScheduler extends TskFSM {
        public KnlScheduler(String name) {
            super(name);
            objHandle = -1;
        }

        public void reset() {
            return;
        }

        /**
         * Among Ready or Preempted tasks, a larger priority number wins. At equal priority the
         * earliest state change wins, and a further tie goes to the earlier list entry. Example: A
         * at priority 5 changed at 300, B at 5 changed at 200 and C at 3 gives B.
         */
        public BiosFSM findNextReadyTask() {
            BiosFSM result = null;
            for (BiosFSM fsm : exeObjs) {
                if (fsm.exeType != BiosSys.ExeType.Task) continue;
                if (fsm.getCurrState() == Bios6FSM.StateID.Ready.ordinal() ||
                    fsm.getCurrState() == Bios6FSM.StateID.Preempted.ordinal()) {
                    if (result == null) {
                        result = fsm;
                    } else {
                        if (fsm.priority > result.priority) {
                            result = fsm;
                        } else if (fsm.priority == result.priority) {
                            if (fsm.getStateChangeTime() < result.getStateChangeTime())
                                result = fsm;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * True if any Swi machine is Ready, including one that has never run.
         */
        public boolean hasReadySwi() {
            for (BiosFSM fsm : exeObjs) {
                if (fsm.exeType != BiosSys.ExeType.Swi) continue;
                if (fsm.getCurrState() == Bios6FSM.StateID.Ready.ordinal()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Across all thread kinds, returns the Preempted machine with the latest state change, so
         * the most recently interrupted thread resumes first; ties keep the earlier list entry.
         */
        public BiosFSM findNextPreempted() {
            BiosFSM result = null;
            for (BiosFSM fsm : exeObjs) {
                if (fsm.getCurrState() == Bios6FSM.StateID.Preempted.ordinal()) {
                    if (result == null) {
                        result = fsm;
                    } else if (fsm.getStateChangeTime() > result.getStateChangeTime()) {
                        result = fsm;
                    }
                }
            }
            return result;
        }
    }
}
