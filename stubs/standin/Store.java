// A stand-in for the app's SOAP back-end service, for runs and tests: its data (from the seed file) and its procedures.
package standin;

/*
 * Stock (the stand-in's rule, from server.md "## Stock"):
 * Every saved line moves its net Quantity Q between the godown and the voucher's account:
 *   11 In From Supplier:                 godown + Q.
 *   15 Out For JobWork:                  godown - Q, party + Q; with AlsoInAdd "1" the goods are also
 *                                        added in stock, so the godown's net change is 0.
 *   32 In From JobWork, 99 Rejected Goods: party - Q, godown + Q.
 *   98 Adjustment Goods:                 party - Q.
 * InKg / OutKg in storeA_GetAllReports are the godown's in and out; the party's side is Stock,
 * Quantity and StockQty in the party reports.
 *
 * Decided here: a 15 line with AlsoInAdd "1" is both an out and an in of the godown, so in the
 * report it has OutKg = Q and InKg = Q (net 0), and it is listed in the godown sheets with Stock 0.
 * A line "moves godown stock" when its voucher type touches the godown (11, 15, 32, 99), and
 * "moves party stock" when it touches the party (15, 32, 99, 98); an 11 line leaves the supplier's
 * stock alone (StockQty 0 in its transactions).
 */

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The stand-in's data and its procedures (Qe names). Every procedure takes the merged Ob members
 * and returns the ECOUNT rows; they are all registered in {@link #procedures}, and a name not there
 * gives no rows. All public methods are synchronized: one request at a time touches the data.
 */
public final class Store {

    // ------------------------------------------------------------------ data

    static final class User {
        String uid, userName, password, name, type, location, roleType;
    }

    static final class Account {
        String id, name, mobile, groupName, kind;      // kind: supplier | jobparty
    }

    static final class Group {
        String id, name, fromSupplier;
    }

    static final class Product {
        String id, name, groupId, purchAccountId;
        BigDecimal purRate, machining, buffing, crom, buffcrom;
    }

    static final class Voucher {
        long tId;
        String vchId, date, accountId, process, narration, location, uid, userName;
        boolean alsoInAdd;
        BigDecimal totalQuantity, totalAmount;
        final List<Line> lines = new ArrayList<>();
    }

    static final class Line {
        String productId;
        BigDecimal rate, amount, carat, qty2, qty;
    }

    /** A line together with its voucher, for reports. */
    private record Ref(Voucher v, Line l) {
    }

    /** Voucher codes and names, in the order the app lists them. */
    static final Map<String, String> VOUCHERS = new LinkedHashMap<>();

    static {
        VOUCHERS.put("11", "In From Supplier");
        VOUCHERS.put("15", "Out For JobWork");
        VOUCHERS.put("32", "In From JobWork");
        VOUCHERS.put("99", "Rejected Goods");
        VOUCHERS.put("98", "Adjustment Goods");
    }

    private final Map<String, String> setup = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final TreeMap<Long, Voucher> vouchers = new TreeMap<>();
    private final Map<String, String> uploads = new LinkedHashMap<>();
    private long nextTid = 1;
    private int nextUpload = 1;

    /** Procedure name (Qe) → procedure. Add new ones here. */
    private final Map<String, Function<Map<String, String>, List<Map<String, String>>>> procedures = new LinkedHashMap<>();

    private Store() {
        procedures.put("storeA_Login", this::login);
        procedures.put("storeA_MyQuery", this::myQuery);
        procedures.put("storeA_SaveProduct", this::saveProduct);
        procedures.put("storeA_SaveGoodsInOut", this::saveGoodsInOut);
        procedures.put("storeA_ExecuteRow", this::executeRow);
        procedures.put("storeA_GetList", this::getList);
        procedures.put("storeA_VoucherDelete", this::voucherDelete);
        procedures.put("storeA_StockSheet", this::stockSheet);
        procedures.put("storeA_StockSheetDetails", this::stockSheetDetails);
        procedures.put("storeA_GetPartyStock", this::getPartyStock);
        procedures.put("storeA_GetPartyStockDetail", this::getPartyStockDetail);
        procedures.put("storeA_GetAllPartyStockDetail", this::getAllPartyStockDetail);
        procedures.put("storeA_GetPartyTranscation", this::getPartyTransaction);
        procedures.put("storeA_GetAllReports", this::getAllReports);
    }

    /** Runs procedure qe with the merged Ob members; an unknown procedure gives no rows. */
    public synchronized List<Map<String, String>> call(String qe, Map<String, String> ob) {
        Function<Map<String, String>, List<Map<String, String>>> f = procedures.get(qe);
        return f == null ? List.of() : f.apply(ob);
    }

    /** IS / ISE: keeps the uploaded text in memory under a name made from Id (and ext); returns it. */
    public synchronized String upload(String text, String id, String ext) {
        String base = safeName(id);
        if (base.isEmpty()) base = "upload" + nextUpload++;
        String name;
        if (ext == null) {
            name = base + ".jpg";                         // IS: an image
        } else {
            String e = safeName(ext.trim().replaceFirst("^\\.+", ""));
            name = e.isEmpty() ? base : base + "." + e;
        }
        uploads.put(name, text);
        return name;
    }

    private static String safeName(String s) {
        return s == null ? "" : s.trim().replaceAll("[^A-Za-z0-9._-]", "_").replaceFirst("^\\.+", "");
    }

    // ------------------------------------------------------------------ seed

    /**
     * Reads the seed: one record per line, fields split on '|', blank lines and lines starting
     * with '#' skipped. Kinds: setup|Key|Value, user|..., account|..., group|..., product|...
     */
    public static Store load(Path seed) throws IOException {
        Store s = new Store();
        List<String> lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
        List<String[]> productLines = new ArrayList<>();
        List<Integer> productNos = new ArrayList<>();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int k = 0; k < f.length; k++) f[k] = f[k].strip();
            String where = seed + " line " + (n + 1) + ": ";
            String kind = f[0].toLowerCase(Locale.ROOT);
            switch (kind) {
                case "setup":
                    need(f, 3, where, "setup|Key|Value");
                    s.setup.put(f[1], f[2]);
                    break;
                case "user": {
                    need(f, 8, where, "user|UID|UserName|Password|Name|Type|Location|RoleType");
                    User u = new User();
                    u.uid = f[1]; u.userName = f[2]; u.password = f[3]; u.name = f[4];
                    u.type = f[5]; u.location = f[6]; u.roleType = f[7];
                    if (!u.type.equalsIgnoreCase("Staff") && !u.type.equalsIgnoreCase("Party")) {
                        throw new IllegalArgumentException(where + "user Type must be Staff or Party");
                    }
                    s.users.add(u);
                    break;
                }
                case "account": {
                    need(f, 6, where, "account|AccountId|AccountName|Mobile|AccGroupName|supplier or jobparty");
                    Account a = new Account();
                    a.id = f[1]; a.name = f[2]; a.mobile = f[3]; a.groupName = f[4]; a.kind = f[5].toLowerCase(Locale.ROOT);
                    if (!a.kind.equals("supplier") && !a.kind.equals("jobparty")) {
                        throw new IllegalArgumentException(where + "account kind must be supplier or jobparty");
                    }
                    if (s.accounts.put(a.id, a) != null) throw new IllegalArgumentException(where + "AccountId used twice");
                    break;
                }
                case "group": {
                    need(f, 4, where, "group|GroupId|GroupName|FromSupplier");
                    Group g = new Group();
                    g.id = f[1]; g.name = f[2]; g.fromSupplier = f[3].toLowerCase(Locale.ROOT);
                    if (s.groups.put(g.id, g) != null) throw new IllegalArgumentException(where + "GroupId used twice");
                    break;
                }
                case "product":
                    need(f, 10, where, "product|ProductId|ProductName|GroupId|Pur_rate|MACHINING|BUFFING|CROM|BUFFCROM|PurchAccountId");
                    productLines.add(f);
                    productNos.add(n + 1);
                    break;
                default:
                    throw new IllegalArgumentException(where + "unknown record kind '" + f[0] + "'");
            }
        }
        for (int k = 0; k < productLines.size(); k++) {   // after groups and accounts are known
            String[] f = productLines.get(k);
            String where = seed + " line " + productNos.get(k) + ": ";
            Product p = new Product();
            p.id = f[1]; p.name = f[2]; p.groupId = f[3];
            try {
                p.purRate = new BigDecimal(f[4]); p.machining = new BigDecimal(f[5]); p.buffing = new BigDecimal(f[6]);
                p.crom = new BigDecimal(f[7]); p.buffcrom = new BigDecimal(f[8]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(where + "a rate is not a number");
            }
            p.purchAccountId = f[9].isEmpty() ? "0" : f[9];
            if (!s.groups.containsKey(p.groupId)) throw new IllegalArgumentException(where + "unknown GroupId " + p.groupId);
            if (!p.purchAccountId.equals("0") && !s.accounts.containsKey(p.purchAccountId)) {
                throw new IllegalArgumentException(where + "unknown PurchAccountId " + p.purchAccountId);
            }
            if (s.products.put(p.id, p) != null) throw new IllegalArgumentException(where + "ProductId used twice");
        }
        for (User u : s.users) {
            if (u.type.equalsIgnoreCase("Party") && !s.accounts.containsKey(u.uid)) {
                throw new IllegalArgumentException(seed + ": party user " + u.userName + " has UID " + u.uid + ", which is no AccountId");
            }
        }
        s.setup.putIfAbsent("CaratWeight", "0");
        return s;
    }

    private static void need(String[] f, int count, String where, String shape) {
        if (f.length != count) throw new IllegalArgumentException(where + "expected " + shape + " (" + count + " fields), got " + f.length);
    }

    // ------------------------------------------------------------------ procedures

    private List<Map<String, String>> login(Map<String, String> ob) {
        String un = get(ob, "UserName"), pw = get(ob, "Password"), type = get(ob, "Type").trim();
        for (User u : users) {
            if (!un.isEmpty() && u.userName.equals(un) && u.password.equals(pw) && u.type.equalsIgnoreCase(type)) {
                return List.of(row("UID", u.uid, "Name", u.name, "Type", u.type, "Location", u.location, "RoleType", u.roleType));
            }
        }
        return List.of();
    }

    private List<Map<String, String>> myQuery(Map<String, String> ob) {
        List<Map<String, String>> out = new ArrayList<>();
        switch (get(ob, "Type").trim().toLowerCase(Locale.ROOT)) {
            case "setup": {
                Map<String, String> r = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : setup.entrySet()) {
                    r.put(e.getKey(), isNumber(e.getValue()) ? fmt(new BigDecimal(e.getValue())) : e.getValue());
                }
                out.add(r);
                break;
            }
            case "supplier":
                for (Account a : accounts.values()) {
                    if (a.kind.equals("supplier")) out.add(row("AccountId", a.id, "AccountName", a.name, "Mobile", a.mobile));
                }
                break;
            case "supplieritem":
                for (Product p : products.values()) {
                    out.add(row("ProductId", p.id, "ProductName", p.name, "Rate", fmt(p.purRate)));
                }
                break;
            case "jobparty":
            case "allparty": {
                boolean all = get(ob, "Type").trim().equalsIgnoreCase("allparty");
                for (Account a : accounts.values()) {
                    if (all || a.kind.equals("jobparty")) {
                        out.add(row("AccountId", a.id, "AccountName", a.name, "Mobile", a.mobile, "AccGroupName", a.groupName));
                    }
                }
                break;
            }
            case "jobitem":
                for (Product p : products.values()) {
                    out.add(row("ProductId", p.id, "ProductName", p.name, "MACHINING", fmt(p.machining),
                            "BuffCharge", fmt(p.buffing), "Crom", fmt(p.crom), "BuffCrom", fmt(p.buffcrom)));
                }
                break;
            case "allitem": {
                Map<String, BigDecimal> stock = godownStock();
                for (Product p : products.values()) {
                    Account a = accounts.get(p.purchAccountId);
                    Group g = groups.get(p.groupId);
                    out.add(row("ProductId", p.id, "ProductName", p.name, "Rate", fmt(p.purRate),
                            "MACHINING", fmt(p.machining), "Buffing", fmt(p.buffing), "CROM", fmt(p.crom),
                            "BUFFCROM", fmt(p.buffcrom), "PurchAccountId", p.purchAccountId,
                            "AccountName", a == null ? "" : a.name, "GroupId", p.groupId,
                            "GroupName", g == null ? "" : g.name, "Stock", fmt(stock.getOrDefault(p.id, BigDecimal.ZERO))));
                }
                break;
            }
            case "allitemparty": {
                Map<String, BigDecimal> stock = new LinkedHashMap<>();
                for (Ref r : lines()) {
                    if (touchesParty(r.v)) stock.merge(r.l.productId, partyDelta(r), BigDecimal::add);
                }
                for (Product p : products.values()) {
                    out.add(row("ProductId", p.id, "ProductName", p.name, "Rate", fmt(p.purRate),
                            "Stock", fmt(stock.getOrDefault(p.id, BigDecimal.ZERO))));
                }
                break;
            }
            case "allaccount":
                for (Account a : accounts.values()) out.add(row("AccountId", a.id, "AccountName", a.name));
                break;
            case "voucher":
                for (Map.Entry<String, String> e : VOUCHERS.entrySet()) out.add(row("Vch_id", e.getKey(), "Voucher", e.getValue()));
                break;
            case "productgroup":
                for (Group g : groups.values()) {
                    out.add(row("GroupId", g.id, "GroupName", g.name, "FromSupplier", g.fromSupplier));
                }
                break;
            default:
                break;
        }
        return out;
    }

    private List<Map<String, String>> saveProduct(Map<String, String> ob) {
        String id = get(ob, "ProductId").trim();
        String name = get(ob, "ProductName").trim();
        String groupId = get(ob, "GroupId").trim();
        String purch = get(ob, "PurchAccountId").trim();
        if (purch.isEmpty()) purch = "0";
        boolean isNew = id.isEmpty() || id.equals("0");
        if (!isNew && !products.containsKey(id)) return result("No product with ProductId " + id + " to update");
        if (name.isEmpty()) return result("Product name is required");
        if (!groups.containsKey(groupId)) return result("Unknown product group '" + groupId + "'");
        if (!purch.equals("0") && !accounts.containsKey(purch)) return result("Unknown purchase account '" + purch + "'");
        BigDecimal[] rates = new BigDecimal[5];
        String[] keys = {"Pur_rate", "MACHINING", "BUFFING", "CROM", "BUFFCROM"};
        for (int k = 0; k < keys.length; k++) {
            String v = get(ob, keys[k]).trim();
            if (v.isEmpty()) v = "0";
            if (!isNumber(v)) return result(keys[k] + " '" + v + "' is not a number");
            rates[k] = new BigDecimal(v);
        }
        Product p;
        if (isNew) {
            p = new Product();
            p.id = String.valueOf(nextId(products.keySet()));
        } else {
            p = products.get(id);
        }
        p.name = name;
        p.groupId = groupId;
        p.purchAccountId = purch;
        p.purRate = rates[0]; p.machining = rates[1]; p.buffing = rates[2]; p.crom = rates[3]; p.buffcrom = rates[4];
        products.put(p.id, p);
        return List.of(row("Result", "Success", "ProductId", p.id));
    }

    private List<Map<String, String>> saveGoodsInOut(Map<String, String> ob) {
        String vchId = get(ob, "Vch_id").trim();
        if (!VOUCHERS.containsKey(vchId)) return result("Unknown voucher type Vch_id '" + vchId + "'");
        String date = get(ob, "Vch_date").trim();
        if (!isDate(date)) return result("Voucher date '" + date + "' is not a yyyy-MM-dd date");
        String accountId = get(ob, "AccountId").trim();
        if (accountId.isEmpty() || accountId.equals("0")) return result("Please select an account");
        Account account = accounts.get(accountId);
        if (account == null) return result("Unknown account '" + accountId + "'");
        String tIdText = get(ob, "T_Id").trim();
        if (tIdText.isEmpty()) tIdText = get(ob, "T_id").trim();
        Voucher old = null;
        if (!tIdText.isEmpty() && !tIdText.equals("0")) {
            try {
                old = vouchers.get(Long.parseLong(tIdText));
            } catch (NumberFormatException e) {
                old = null;
            }
            if (old == null) return result("No voucher T_Id " + tIdText + " to replace");
        }

        String[] ids = split(get(ob, "ProductId"));
        String[] qty = split(get(ob, "Quantity"));
        String[] qty2 = split(get(ob, "Qty2"));
        String[] rate = split(get(ob, "Rate"));
        String[] amount = split(get(ob, "Amount"));
        String[] carat = split(get(ob, "CaratQty"));
        if (get(ob, "ProductId").trim().isEmpty()) return result("Please add at least one item");
        List<Line> lines = new ArrayList<>();
        for (int k = 0; k < ids.length; k++) {
            int no = k + 1;
            Line l = new Line();
            l.productId = ids[k].trim();
            if (l.productId.isEmpty()) return result("Item " + no + " has no product");
            if (!products.containsKey(l.productId)) return result("Item " + no + ": unknown product '" + l.productId + "'");
            String q = element(qty, k), q2 = element(qty2, k), r = element(rate, k), a = element(amount, k), c = element(carat, k);
            if (!isNumber(q)) return result("Item " + no + ": quantity '" + q + "' is not a number");
            if (!isNumber(q2)) return result("Item " + no + ": gross weight '" + q2 + "' is not a number");
            if (!isNumber(r)) return result("Item " + no + ": rate '" + r + "' is not a number");
            if (!isNumber(a)) return result("Item " + no + ": amount '" + a + "' is not a number");
            if (!isNumber(c)) return result("Item " + no + ": carat '" + c + "' is not a number");
            l.qty = new BigDecimal(q); l.qty2 = new BigDecimal(q2); l.rate = new BigDecimal(r);
            l.amount = new BigDecimal(a); l.carat = new BigDecimal(c);
            lines.add(l);
        }

        Voucher v = new Voucher();
        v.tId = old != null ? old.tId : nextTid++;
        v.vchId = vchId;
        v.date = date;
        v.accountId = accountId;
        v.process = get(ob, "Process").trim();
        v.alsoInAdd = vchId.equals("15") && get(ob, "AlsoInAdd").trim().equals("1");
        v.narration = get(ob, "Narration");
        v.location = get(ob, "Location");
        v.uid = get(ob, "UID").trim();
        v.userName = "";
        for (User u : users) {
            if (u.uid.equals(v.uid)) {
                v.userName = u.name;
                break;
            }
        }
        v.lines.addAll(lines);
        BigDecimal sumQ = BigDecimal.ZERO, sumA = BigDecimal.ZERO;
        for (Line l : lines) {
            sumQ = sumQ.add(l.qty);
            sumA = sumA.add(l.amount);
        }
        String tq = get(ob, "TotalQuantity").trim(), ta = get(ob, "TotalAmount").trim();
        v.totalQuantity = isNumber(tq) ? new BigDecimal(tq) : sumQ;   // as sent; the line sum when not sent
        v.totalAmount = isNumber(ta) ? new BigDecimal(ta) : sumA;
        vouchers.put(v.tId, v);
        return result(String.valueOf(v.tId));
    }

    private List<Map<String, String>> executeRow(Map<String, String> ob) {
        Voucher v = voucherOf(ob);
        List<Map<String, String>> out = new ArrayList<>();
        if (v == null) return out;
        Account a = accounts.get(v.accountId);
        boolean gross = v.process.equals("CROMING") || v.process.equals("BUFF+CROM");
        for (Line l : v.lines) {
            BigDecimal q = gross && l.qty2.signum() > 0 ? l.qty2 : l.qty;
            out.add(row("Vch_date", v.date, "AccountId", v.accountId, "AccountName", a == null ? "" : a.name,
                    "Narration", v.narration, "LocationName", v.location, "Tr_type", v.process,
                    "Item_id", l.productId, "ProductName", productName(l.productId), "Quantity", fmt(q),
                    "Rate", fmt(l.rate), "CaratQty", fmt(l.carat)));
        }
        return out;
    }

    private List<Map<String, String>> getList(Map<String, String> ob) {
        String vchId = get(ob, "Vch_id").trim();
        String start = get(ob, "StartDate").trim(), end = get(ob, "EndDate").trim();
        List<Voucher> list = new ArrayList<>();
        for (Voucher v : vouchers.values()) {
            if (v.vchId.equals(vchId) && inRange(v.date, start, end)) list.add(v);
        }
        list.sort(Comparator.comparing((Voucher v) -> v.date).thenComparingLong(v -> v.tId));
        List<Map<String, String>> out = new ArrayList<>();
        for (Voucher v : list) {
            out.add(row("T_id", String.valueOf(v.tId), "AccountName", accountName(v.accountId), "Narration", v.narration,
                    "TotalQuantity", fmt(v.totalQuantity), "Username", v.userName, "Vch_date", v.date));
        }
        return out;
    }

    private List<Map<String, String>> voucherDelete(Map<String, String> ob) {
        Voucher v = voucherOf(ob);
        if (v == null) {
            String t = get(ob, "T_id").trim().isEmpty() ? get(ob, "T_Id").trim() : get(ob, "T_id").trim();
            return result("Nothing to delete: no voucher " + t + " of type " + get(ob, "Vch_id").trim());
        }
        vouchers.remove(v.tId);
        return result("Success");
    }

    private List<Map<String, String>> stockSheet(Map<String, String> ob) {
        Map<String, BigDecimal> stock = godownStock();
        List<Map<String, String>> out = new ArrayList<>();
        for (Product p : products.values()) {
            if (stock.containsKey(p.id)) out.add(row("ProductId", p.id, "ProductName", p.name, "Stock", fmt(stock.get(p.id))));
        }
        return out;
    }

    private List<Map<String, String>> stockSheetDetails(Map<String, String> ob) {
        String pid = get(ob, "ProductId").trim();
        List<Map<String, String>> out = new ArrayList<>();
        for (Ref r : lines()) {
            if (!touchesGodown(r.v) || !r.l.productId.equals(pid)) continue;
            out.add(row("AccountName", accountName(r.v.accountId), "Voucher", VOUCHERS.get(r.v.vchId), "Vch_date", r.v.date,
                    "Stock", fmt(godownIn(r).subtract(godownOut(r))), "T_id", String.valueOf(r.v.tId),
                    "ProductId", r.l.productId, "ProductName", productName(r.l.productId)));
        }
        return out;
    }

    private List<Map<String, String>> getPartyStock(Map<String, String> ob) {
        String aid = get(ob, "AccountId").trim();
        Map<String, BigDecimal> stock = new LinkedHashMap<>();
        for (Ref r : lines()) {
            if (touchesParty(r.v) && r.v.accountId.equals(aid)) stock.merge(r.l.productId, partyDelta(r), BigDecimal::add);
        }
        List<Map<String, String>> out = new ArrayList<>();
        for (Product p : products.values()) {
            if (!stock.containsKey(p.id)) continue;
            out.add(row("ProductId", p.id, "ProductName", p.name, "Stock", fmt(stock.get(p.id)),
                    "MACHINING", fmt(p.machining), "BuffCharge", fmt(p.buffing), "Crom", fmt(p.crom), "BuffCrom", fmt(p.buffcrom)));
        }
        return out;
    }

    private List<Map<String, String>> getPartyStockDetail(Map<String, String> ob) {
        String aid = get(ob, "AccountId").trim(), pid = get(ob, "ProductId").trim();
        String start = get(ob, "StartDate").trim(), end = get(ob, "EndDate").trim();
        boolean anyProduct = pid.isEmpty() || pid.equals("0");
        BigDecimal opening = BigDecimal.ZERO;
        List<Ref> in = new ArrayList<>();
        for (Ref r : lines()) {
            if (!touchesParty(r.v) || !r.v.accountId.equals(aid) || !(anyProduct || r.l.productId.equals(pid))) continue;
            if (!start.isEmpty() && r.v.date.compareTo(start) < 0) {
                opening = opening.add(partyDelta(r));
            } else if (inRange(r.v.date, start, end)) {
                in.add(r);
            }
        }
        List<Map<String, String>> out = new ArrayList<>();
        BigDecimal balance = opening;
        for (Ref r : in) {
            BigDecimal q = partyDelta(r);
            balance = balance.add(q);
            out.add(row("Voucher", VOUCHERS.get(r.v.vchId), "Vch_date", r.v.date, "ProductName", productName(r.l.productId),
                    "Quantity", fmt(q), "Opening", fmt(opening), "Closing", fmt(balance),
                    "T_id", String.valueOf(r.v.tId), "Vch_id", r.v.vchId, "Item_id", r.l.productId, "AccountId", r.v.accountId));
        }
        return out;
    }

    private List<Map<String, String>> getAllPartyStockDetail(Map<String, String> ob) {
        String pid = get(ob, "ProductId").trim();
        Map<String, BigDecimal> stock = new LinkedHashMap<>();
        Map<String, Ref> last = new LinkedHashMap<>();
        for (Ref r : lines()) {
            if (!touchesParty(r.v) || !r.l.productId.equals(pid)) continue;
            stock.merge(r.v.accountId, partyDelta(r), BigDecimal::add);
            last.put(r.v.accountId, r);
        }
        List<Map<String, String>> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (!stock.containsKey(a.id)) continue;
            Ref r = last.get(a.id);   // Voucher / Vch_date: the latest movement (the app reads them, hidden)
            out.add(row("AccountId", a.id, "AccountName", a.name, "Quantity", fmt(stock.get(a.id)),
                    "Voucher", VOUCHERS.get(r.v.vchId), "Vch_date", r.v.date, "ProductId", pid, "ProductName", productName(pid)));
        }
        return out;
    }

    private List<Map<String, String>> getPartyTransaction(Map<String, String> ob) {
        String aid = get(ob, "AccountId").trim();
        String start = get(ob, "StartDate").trim(), end = get(ob, "EndDate").trim();
        List<Map<String, String>> out = new ArrayList<>();
        for (Ref r : lines()) {
            if (!r.v.accountId.equals(aid) || !inRange(r.v.date, start, end)) continue;
            out.add(row("T_id", String.valueOf(r.v.tId), "Vch_date", r.v.date, "Voucher", VOUCHERS.get(r.v.vchId),
                    "ProductName", productName(r.l.productId), "Process", r.v.process, "Carat", fmt(r.l.carat),
                    "StockQty", fmt(partyDelta(r)), "Rate", fmt(r.l.rate), "Amount", fmt(r.l.amount)));
        }
        return out;
    }

    private List<Map<String, String>> getAllReports(Map<String, String> ob) {
        String start = get(ob, "StartDate").trim(), end = get(ob, "EndDate").trim();
        Set<String> vchIds = idList(get(ob, "Vch_id"));
        Set<String> accountIds = idList(get(ob, "AccountId"));
        Set<String> productIds = idList(get(ob, "ProductId"));
        Set<String> processes = idList(get(ob, "Process"));
        if (processes != null) {
            Set<String> canon = new HashSet<>();
            for (String p : processes) canon.add(process(p));
            processes = canon;
        }
        boolean sorted = get(ob, "IsSortReport").trim().equals("1");
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, Map<String, String>> groupsByKey = new LinkedHashMap<>();
        for (Ref r : lines()) {
            Voucher v = r.v;
            if (!inRange(v.date, start, end)) continue;
            if (vchIds != null && !vchIds.contains(v.vchId)) continue;
            if (accountIds != null && !accountIds.contains(v.accountId)) continue;
            if (productIds != null && !productIds.contains(r.l.productId)) continue;
            if (processes != null && (v.process.isEmpty() || !processes.contains(process(v.process)))) continue;
            if (!sorted) {
                out.add(row("T_id", String.valueOf(v.tId), "Vch_date", v.date, "LocationName", v.location,
                        "Voucher", VOUCHERS.get(v.vchId), "AccountName", accountName(v.accountId),
                        "ProductName", productName(r.l.productId), "Process", v.process, "Carat", fmt(r.l.carat),
                        "InKg", fmt(godownIn(r)), "OutKg", fmt(godownOut(r)), "Rate", fmt(r.l.rate), "Amount", fmt(r.l.amount)));
                continue;
            }
            // one row per voucher and process (a voucher has one process, so one row per voucher)
            String key = v.tId + "|" + process(v.process);
            Map<String, String> g = groupsByKey.get(key);
            if (g == null) {
                g = row("T_id", String.valueOf(v.tId), "Vch_date", v.date, "LocationName", v.location,
                        "Voucher", VOUCHERS.get(v.vchId), "AccountName", accountName(v.accountId),
                        "ProductName", "", "Process", v.process, "Carat", "0", "InKg", "0", "OutKg", "0",
                        "Rate", "0", "Amount", "0");
                groupsByKey.put(key, g);
                out.add(g);
            }
            g.put("Carat", fmt(new BigDecimal(g.get("Carat")).add(r.l.carat)));
            g.put("InKg", fmt(new BigDecimal(g.get("InKg")).add(godownIn(r))));
            g.put("OutKg", fmt(new BigDecimal(g.get("OutKg")).add(godownOut(r))));
            g.put("Amount", fmt(new BigDecimal(g.get("Amount")).add(r.l.amount)));
        }
        return out;
    }

    // ------------------------------------------------------------------ the stock rule

    private static boolean touchesGodown(Voucher v) {
        return !v.vchId.equals("98");
    }

    private static boolean touchesParty(Voucher v) {
        return !v.vchId.equals("11");
    }

    /** What the line brings into the godown. */
    private static BigDecimal godownIn(Ref r) {
        switch (r.v.vchId) {
            case "11": case "32": case "99": return r.l.qty;
            case "15": return r.v.alsoInAdd ? r.l.qty : BigDecimal.ZERO;
            default: return BigDecimal.ZERO;
        }
    }

    /** What the line takes out of the godown. */
    private static BigDecimal godownOut(Ref r) {
        return r.v.vchId.equals("15") ? r.l.qty : BigDecimal.ZERO;
    }

    /** The line's change of the account's stock (signed). */
    private static BigDecimal partyDelta(Ref r) {
        switch (r.v.vchId) {
            case "15": return r.l.qty;
            case "32": case "99": case "98": return r.l.qty.negate();
            default: return BigDecimal.ZERO;
        }
    }

    private Map<String, BigDecimal> godownStock() {
        Map<String, BigDecimal> stock = new LinkedHashMap<>();
        for (Ref r : lines()) {
            if (touchesGodown(r.v)) stock.merge(r.l.productId, godownIn(r).subtract(godownOut(r)), BigDecimal::add);
        }
        return stock;
    }

    /** Every saved line, by Vch_date, then T_id, then line order. */
    private List<Ref> lines() {
        List<Voucher> vs = new ArrayList<>(vouchers.values());              // already by T_id
        vs.sort(Comparator.comparing((Voucher v) -> v.date));               // stable: T_id order kept per date
        List<Ref> out = new ArrayList<>();
        for (Voucher v : vs) for (Line l : v.lines) out.add(new Ref(v, l));
        return out;
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The report's names (MACHINING, Buffing, CROM, BUFFCROM) and the saved ones (MACHINING,
     * BUFFING, CROMING, BUFF+CROM), in any case, name the same four processes.
     */
    static String process(String name) {
        String k = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        switch (k) {
            case "MACHINING": case "MACHINEWORK": return "MACHINING";
            case "BUFFING": case "BUFF": return "BUFFING";
            case "CROM": case "CROMING": return "CROM";
            case "BUFFCROM": case "BUFFCROMING": return "BUFFCROM";
            default: return k;
        }
    }

    /** "0" or blank → null (no filter); else the comma-separated items, quotes and blanks dropped. */
    private static Set<String> idList(String value) {
        String v = value.trim();
        if (v.isEmpty() || v.equals("0")) return null;
        Set<String> out = new HashSet<>();
        for (String part : v.split(",")) {
            String t = part.trim().replaceAll("^['\"]+|['\"]+$", "").trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out.isEmpty() ? null : out;
    }

    /** The voucher named by T_id (or T_Id) and, when sent, Vch_id. */
    private Voucher voucherOf(Map<String, String> ob) {
        String t = get(ob, "T_Id").trim();
        if (t.isEmpty()) t = get(ob, "T_id").trim();
        Voucher v;
        try {
            v = vouchers.get(Long.parseLong(t));
        } catch (NumberFormatException e) {
            return null;
        }
        String vch = get(ob, "Vch_id").trim();
        if (v != null && !vch.isEmpty() && !vch.equals("0") && !vch.equals(v.vchId)) return null;
        return v;
    }

    private static boolean inRange(String date, String start, String end) {
        return (start.isEmpty() || date.compareTo(start) >= 0) && (end.isEmpty() || date.compareTo(end) <= 0);
    }

    private static boolean isDate(String s) {
        if (!s.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        try {
            LocalDate.parse(s);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    static boolean isNumber(String s) {
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Plain decimal with '.', no trailing zeros, "0" for zero. */
    static String fmt(BigDecimal d) {
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    private static String[] split(String joined) {
        return joined.split("#", -1);
    }

    /** Element k of a '#' list; missing or blank counts as "0". */
    private static String element(String[] list, int k) {
        String s = k < list.length ? list[k].trim() : "";
        return s.isEmpty() ? "0" : s;
    }

    private static long nextId(Set<String> ids) {
        long max = 0;
        for (String id : ids) {
            try {
                max = Math.max(max, Long.parseLong(id));
            } catch (NumberFormatException ignored) {
                // non-numeric ids don't take part
            }
        }
        return max + 1;
    }

    private String accountName(String id) {
        Account a = accounts.get(id);
        return a == null ? "" : a.name;
    }

    private String productName(String id) {
        Product p = products.get(id);
        return p == null ? "" : p.name;
    }

    private static String get(Map<String, String> ob, String key) {
        String v = ob.get(key);
        return v == null ? "" : v;
    }

    private static List<Map<String, String>> result(String message) {
        return List.of(row("Result", message));
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put(kv[k], kv[k + 1] == null ? "" : kv[k + 1]);
        return m;
    }
}
