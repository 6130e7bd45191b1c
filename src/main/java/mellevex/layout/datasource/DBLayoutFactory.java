/*
 * Builds preset data sources and field managers for a fixed set of scheduler layout types. Table
 * names are looked up from the environment once, when the class loads. getDefaultDBLDS picks a
 * base table and key code for the layout type, attaches related tables as a join chain and marks
 * some of them non-editable. getDefaultFieldManager builds a field manager over the same set of
 * tables for each type, with the base table first. The two methods are independent, and both
 * return null for a layout type they do not match.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;

public class DBLayoutFactory {

    /**
     * These are static finals, so each environment lookup happens once, at class initialization; a
     * later change to the environment is not seen by the factory methods.
     */
    private static final String orderTable     = IMEnv.getEnv("SCHEDULERORDERTBL"),
                                patientTable   = IMEnv.getEnv("SCHEDULERPATIENTTBL"),
                                devprocTable   = IMEnv.getEnv("SCHEDULERDEVPROCTBL"),
                                deviceTable    = IMEnv.getEnv("SCHEDULERDEVICETBL"),
                                procedureTable = IMEnv.getEnv("SCHEDULERPROCEDURETBL"),
                                facilityTable  = IMEnv.getEnv("SCHEDULERFACILITYTBL"),
                                referrerTable  = IMEnv.getEnv("SCHEDULERREFERRERTBL"),
                                patientinsurerTable = IMEnv.getEnv("SCHEDULERPATIENTINSURERTBL"),
                                insurerTable   = IMEnv.getEnv("SCHEDULERINSURERTBL"),
                                logTable       = IMEnv.getEnv("SCHEDULERLOGTBL"),
                                interTable     = IMEnv.getEnv("SCHEDULERINTERTBL"),
                                combprocTable  = IMEnv.getEnv("SCHEDULERCOMBPROCTBL"),
                                orderreferrerTable = IMEnv.getEnv("SCHEDULERORDERREFERRERTBL"),
                                orderinsurerTable = IMEnv.getEnv("SCHEDULERORDERINSURERTBL"),
                                procICD9Table     = IMEnv.getEnv("SCHEDULERPROCEDUREICD9TBL"),
                                ICD9Table         = IMEnv.getEnv("SCHEDULERICD9TBL");

    /**
     * Each layout type is tried in turn and only the first match builds a data source. schOrder
     * and schPatient are compared after LayoutPart.getShortLayoutType reduces the type, while
     * every other type must match its string exactly.
     */
    public final static DBLayoutDataSource getDefaultDBLDS(IMSession is, String layout_type){
        DBLayoutDataSource dblds = null;
        if ("schDevice".equals(layout_type))
        {
            // A device layout is keyed on the device table with key code 0DID.
            dblds = new DBLayoutDataSource(is, null, deviceTable, "0DID", null);
            // The joins are added parent-first: devprocTable is attached under deviceTable before
            // procedureTable is attached under devprocTable, so each parent is already in the data
            // source.
            dblds.addJoinTable(deviceTable, facilityTable,"0DFA");
            dblds.addJoinTable(deviceTable, devprocTable,  "0EID");
            dblds.addJoinTable(devprocTable, procedureTable, "0HID");
            // Only the procedure table is made read-only here; device, facility and
            // device-procedure keep the data source's default editability.
            dblds.setEditable(procedureTable, false);
        }
        else
            if ("schFacility".equals(layout_type))
            {
                // Facility, insurer, referrer and ICD9 layouts are single-table data sources with
                // no joins.
                dblds = new DBLayoutDataSource(is, null, facilityTable, "0FID", null);
            }
            else
                if ("schInsurer".equals(layout_type))
                {
                    dblds = new DBLayoutDataSource(is, null, insurerTable, "0IID", null);
                }
                else
                    if ("schLog".equals(layout_type))
                    {
                        dblds = new DBLayoutDataSource(is, null, logTable, "0LID", null);
                        // The log table is the hub for order, device-procedure, patient, insurer
                        // and referrer. Procedure and device hang off device-procedure, and
                        // facility hangs off device. setEditable is never called in this branch,
                        // so every table keeps the default.
                        dblds.addJoinTable(logTable, orderTable, "0LOI");
                        dblds.addJoinTable(logTable, devprocTable,  "0LDP");
                        dblds.addJoinTable(devprocTable, procedureTable,  "0EPI");
                        dblds.addJoinTable(devprocTable, deviceTable,  "0EDI");
                        dblds.addJoinTable(deviceTable, facilityTable, "0DFA");
                        dblds.addJoinTable(logTable, patientTable,  "0LPI");
                        dblds.addJoinTable(logTable, insurerTable,  "0LII");
                        dblds.addJoinTable(logTable, referrerTable,  "0LRI");
                    }
                    else
                        if ("schOrder".equals(LayoutPart.getShortLayoutType(layout_type)))
                        {
                            dblds = new DBLayoutDataSource(is, null, orderTable, "0ZID", null);
                            dblds.addJoinTable(orderTable, patientTable, "0PAI");
                            // ICD9 joins straight off the order table with 09ID, the same code the
                            // schICD9 branch uses as that table's key.
                            dblds.addJoinTable(orderTable, ICD9Table, "09ID");
                            dblds.addJoinTable(orderTable, devprocTable,  "0EID");
                            dblds.addJoinTable(devprocTable, deviceTable, "0DID");
                            dblds.addJoinTable(orderTable, procedureTable,  "0HID");
                            // Facility is reached through device here using 0FID, while the device
                            // and log branches use 0DFA for the same table pair.
                            dblds.addJoinTable(deviceTable, facilityTable, "0FID");
                            dblds.addJoinTable(orderTable, orderreferrerTable,  "0YID");
                            // Referrers and insurers are reached through the order link tables
                            // (order-referrer and order-insurer), not joined directly to the
                            // order.
                            dblds.addJoinTable(orderreferrerTable, referrerTable,  "0XID");
                            dblds.addJoinTable(patientTable, patientinsurerTable, "0BID");
                            dblds.addJoinTable(orderTable, orderinsurerTable, "0QID");
                            dblds.addJoinTable(orderinsurerTable, insurerTable, "0IID");
                            dblds.addJoinTable(procedureTable, interTable,  "0RID");
                            dblds.addJoinTable(procedureTable, procICD9Table,  "0UID");
                            // Every joined table except the two order link tables is made
                            // read-only. That leaves only the order table, order-referrer and
                            // order-insurer at the default editability.
                            dblds.setEditable(referrerTable, false);
                            dblds.setEditable(insurerTable, false);
                            dblds.setEditable(patientTable, false);
                            dblds.setEditable(devprocTable, false);
                            dblds.setEditable(deviceTable, false);
                            dblds.setEditable(procedureTable, false);
                            dblds.setEditable(facilityTable, false);
                            dblds.setEditable(patientinsurerTable, false);
                            dblds.setEditable(interTable, false);
                            dblds.setEditable(procICD9Table, false);
                            dblds.setEditable(ICD9Table, false);
                        }
                        else
                            if ("schPatient".equals(LayoutPart.getShortLayoutType(layout_type)))
                            {
                                dblds = new DBLayoutDataSource(is, null, patientTable, "0PAI", null);
                                // These calls read the environment directly instead of using the
                                // static fields, but they pass the same keys as
                                // patientinsurerTable and insurerTable.
                                dblds.addJoinTable(patientTable, IMEnv.getEnv("SCHEDULERPATIENTINSURERTBL"), "0BID");
                                dblds.addJoinTable(IMEnv.getEnv("SCHEDULERPATIENTINSURERTBL"), IMEnv.getEnv("SCHEDULERINSURERTBL"), "0IID");
                                // Of the joined tables, only the insurer table is made read-only,
                                // so patient-insurer link rows keep the default editability.
                                dblds.setEditable(IMEnv.getEnv("SCHEDULERINSURERTBL"), false);
                            }
                            else
                                if ("schProcedure".equals(layout_type))
                                {
                                    // A procedure layout joins device-procedure,
                                    // combined-procedure, the table read from SCHEDULERINTERTBL
                                    // and procedure-ICD9 off the procedure table. Device is
                                    // reached through device-procedure and ICD9 through
                                    // procedure-ICD9.
                                    dblds = new DBLayoutDataSource(is, null, procedureTable, "0HID", null);
                                    dblds.addJoinTable(procedureTable, devprocTable, "0EID");
                                    dblds.addJoinTable(devprocTable, deviceTable, "0DID");
                                    // Device and ICD9 are the only read-only tables here, and each
                                    // setEditable call comes after the join that adds its table.
                                    dblds.setEditable(deviceTable, false);
                                    dblds.addJoinTable(procedureTable, combprocTable, "0CID");
                                    dblds.addJoinTable(procedureTable, interTable, "0RID");
                                    dblds.addJoinTable(procedureTable, procICD9Table, "0UID");
                                    dblds.addJoinTable(procICD9Table, ICD9Table, "09ID");
                                    dblds.setEditable(ICD9Table, false);
                                } else
                                    if ("schReferrer".equals(layout_type)){
                                        dblds = new DBLayoutDataSource(is, null, referrerTable, "0XID", null);
                                    } else
                                        if ("schICD9".equals(layout_type)){
                                            dblds = new DBLayoutDataSource(is, null, ICD9Table, "09ID", null);
                                    }

        // If no branch matched, dblds is still null and the caller receives null.
        return dblds;
    }

    /**
     * Uses the same layout-type matching as getDefaultDBLDS, including the short-type comparison
     * for schOrder and schPatient. For each type, the array names exactly the tables that
     * getDefaultDBLDS places in that type's data source, with the base table first.
     */
    public final static IMBaseFieldManager getDefaultFieldManager(String layout_type){
        IMBaseFieldManager im = null;

        if ("schDevice".equals(layout_type))
        {
            im = new IMBaseFieldManager(new String[]{deviceTable, facilityTable, devprocTable, procedureTable});
        }
        else
            if ("schFacility".equals(layout_type)){
                im = new IMBaseFieldManager(new String[]{facilityTable});
            }
            else
                if ("schInsurer".equals(layout_type))
                {
                    im = new IMBaseFieldManager(new String[]{insurerTable});
                }
                else
                    if ("schLog".equals(layout_type)){
                        // The log layout lists nine tables, matching the log table plus the eight
                        // tables joined in the log data source.
                        im = new IMBaseFieldManager(new String[]{logTable, orderTable, patientTable, devprocTable, deviceTable, facilityTable, procedureTable, insurerTable, referrerTable});
                    }
                    else
                        if ("schOrder".equals(LayoutPart.getShortLayoutType(layout_type)))
                        {
                            // Fourteen tables, which is the order table plus the thirteen tables
                            // joined in the order data source. ICD9 and procedure-ICD9 are both
                            // listed here, whether they are reached from the order or from the
                            // procedure.
                            im = new IMBaseFieldManager(new String[]{orderTable, patientTable, devprocTable, deviceTable, procedureTable, facilityTable,
                                                                     orderreferrerTable, referrerTable,
                                                                     patientinsurerTable, insurerTable,
                                                                     orderinsurerTable, ICD9Table, procICD9Table, interTable});
                        }
                        else
                            if ("schPatient".equals(LayoutPart.getShortLayoutType(layout_type)))
                            {
                                im = new IMBaseFieldManager(new String[]{patientTable, patientinsurerTable, insurerTable});
                            }
                            else
                                if ("schProcedure".equals(layout_type))
                                {
                                    // Device is listed before device-procedure here, but the set
                                    // is the same as the seven tables in the procedure data
                                    // source.
                                    im = new IMBaseFieldManager(new String[]{procedureTable, deviceTable, devprocTable, combprocTable, interTable, procICD9Table, ICD9Table});
                                } else
                                    if ("schReferrer".equals(layout_type))
                                        im = new IMBaseFieldManager(new String[]{referrerTable});
                                    else
                                        if ("schICD9".equals(layout_type))
                                            im = new IMBaseFieldManager(new String[]{ICD9Table});


        // Returns null for any layout type that matched none of the branches.
        return im;
    }
}
