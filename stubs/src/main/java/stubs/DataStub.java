/*
 * Maps product, category, team-price, payment-account and team-news paths to handlers that query
 * MongoDB through col. Reads pass through json, which turns a stored Document into JSON with _id
 * as the string id; writes pass through bson, which turns BigDecimal into double. product finds a
 * product by product_id or _id, adds ";"-joined category names and its SKUs, and for a group fills
 * each group_info entry only with fields it lacks, taken from the member product and its matching
 * SKU.
 */
package stubs;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Filters.regex;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Sorts;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * Stand-in for the data service (port 18102): the routes that the program calls. Products, SKUs,
 * categories, team products, payment accounts and team news are read from and written to the
 * program's own MongoDB collections (def_product, def_sku, def_spec, def_spec_item,
 * def_product_stock, def_product_category, def_team_product, def_payment_account, def_team_child,
 * def_team_news). The small helpers below are shared with the other stand-ins.
 */
public class DataStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        routes.put("/product/getProduct", (data, req) -> one("info", product(data.getString("product_id"), null, false)));
        routes.put("/product/queryOne", (data, req) -> one("message", product(data.getString("id"), null, true)));
        routes.put("/product/queryOneV2", (data, req) -> one("message", product(data.getString("id"), req.getString("login_corp_code"), true)));
        routes.put("/product/queryProductGroupInfo", (data, req) -> one("message", product(data.getString("id"), req.getString("login_corp_code"), true)));
        routes.put("/product/search", (data, req) -> {
            JSONObject found = search(data, req);
            found.put("message", JSONArray.parseArray(found.getJSONArray("list").toJSONString()));
            return found;
        });
        routes.put("/product/query", DataStub::search);
        routes.put("/product/v2/getProductSkuArray", (data, req) -> {
            JSONObject product = data.getJSONObject("product");
            String id = product.getString("product_id") != null ? product.getString("product_id") : product.getString("id");
            product.put("skuList", skus(id));
            return one("product", product);
        });
        routes.put("/product/category/queryCategoryName", (data, req) -> {
            String id = data.getString("id");
            return one("name", id != null && id.startsWith("[") ? categoryNames(JSON.parseArray(id)) : categoryName(id));
        });
        routes.put("/product/category/queryList", (data, req) -> {
            String corp = req.getString("login_corp_code") != null ? req.getString("login_corp_code") : data.getString("corp_code");
            List<Bson> top = new ArrayList<>(List.of(eq("corp_code", corp), ne("is_active", "N"), or(eq("parent_id", null), eq("parent_id", ""))));
            if ("Y".equals(data.getString("display"))) {
                top.add(ne("display", "N"));
            }
            JSONArray list = new JSONArray();
            for (Document d : col("def_product_category").find(and(top)).sort(Sorts.ascending("level", "created_date"))) {
                JSONObject category = json(d);
                JSONArray children = new JSONArray();
                for (Document c : col("def_product_category").find(and(eq("parent_id", key(category, "category_id")), ne("is_active", "N"))).sort(Sorts.ascending("level", "created_date"))) {
                    children.add(json(c));
                }
                category.put("child_category", children);
                list.add(category);
            }
            return one("list", list);
        });
        routes.put("/teamProduct/getTeamSkuPrice", (data, req) -> {
            JSONObject teamProduct = data.getJSONObject("team_product");
            if (teamProduct == null) {
                teamProduct = json(col("def_team_product").find(and(eq("team_id", data.getString("team_id")), eq("product_id", data.getString("product_id")))).first());
            }
            Object price = teamProduct == null ? null : teamProduct.get("product_price");
            if (price == null) {
                for (Object sku : skus(data.getString("product_id"))) {
                    Double p = ((JSONObject) sku).getDouble("price");
                    price = p != null && (price == null || p < (Double) price) ? p : price;
                }
            }
            return one("team_sku_price", price == null ? null : price.toString());
        });
        routes.put("/paymentAccount/getHierarchyPaymentAccount", (data, req) -> {
            String team = data.getString("team_id");
            // Walks up def_team_child, from from_team_id to to_team_id, for at most 20 steps, and
            // takes the first account found with is_default sorted descending. Running out of
            // parents or steps throws Refused.
            for (int depth = 0; team != null && depth < 20; depth++) {
                Document account = col("def_payment_account").find(eq("team_id", team)).sort(Sorts.descending("is_default")).first();
                if (account != null) {
                    JSONObject answer = one("payment_account_id", account.get("_id").toString());
                    answer.put("team_id", team);
                    return answer;
                }
                Document parent = col("def_team_child").find(eq("from_team_id", team)).first();
                team = parent == null ? null : parent.getString("to_team_id");
            }
            throw new SiblingStub.Refused("no payment account for team " + data.getString("team_id") + " or its parents");
        });
        routes.put("/data/teamNews/add", (data, req) -> {
            ObjectId id = new ObjectId();
            Document news = bson(data).append("_id", id).append("news_id", id.toHexString()).append("created_date", now());
            col("def_team_news").insertOne(news);
            return one("news_id", id.toHexString());
        });
        return routes;
    }

    /** The product asked for (by product_id or _id), with its category names and SKUs; null if unknown or of another corp. */
    static JSONObject product(String id, String corp, boolean withGroup) {
        Document d = id == null ? null : col("def_product").find(byId("product_id", id)).first();
        if (d == null || (corp != null && d.get("corp_code") != null && !corp.equals(d.get("corp_code")))) {
            return null;
        }
        JSONObject product = json(d);
        product.putIfAbsent("product_id", product.getString("id"));
        if (product.get("category_id") != null) {
            product.put("category_name", categoryNames(product.get("category_id")));
        }
        product.put("skuList", skus(product.getString("product_id")));
        JSONArray group = product.getJSONArray("group_info");
        if (withGroup && group != null) {
            for (int i = 0; i < group.size(); i++) {
                JSONObject entry = group.getJSONObject(i);
                JSONObject member = product(entry.getString("product_id"), null, false);
                if (member != null) {
                    for (String k : List.of("product_name", "product_price", "product_image_url", "first_image_url", "on_sale", "skuList")) {
                        entry.putIfAbsent(k, JSON.parse(JSON.toJSONString(member.get(k))));
                    }
                    for (Object sku : member.getJSONArray("skuList")) {
                        if (((JSONObject) sku).getString("sku_id").equals(entry.getString("sku_id"))) {
                            for (String k : List.of("code", "price", "last_stock", "spec_array")) {
                                entry.putIfAbsent(k, JSON.parse(JSON.toJSONString(((JSONObject) sku).get(k))));
                            }
                        }
                    }
                }
            }
        }
        return product;
    }

    /** The active SKUs of a product, each with sku_id, last_stock and the names of its specs. */
    static JSONArray skus(String productId) {
        JSONArray skus = new JSONArray();
        for (Document s : col("def_sku").find(and(eq("product_id", productId), ne("is_active", "N")))) {
            JSONObject sku = json(s);
            sku.put("sku_id", sku.getString("id"));
            Double stock = null;
            for (Document ps : col("def_product_stock").find(and(eq("sku_id", sku.getString("id")), ne("is_active", "N")))) {
                // last_stock is the sum of stock_num over the SKU's active def_product_stock rows.
                // The SKU's own stock field is used only when there are no such rows.
                stock = (stock == null ? 0 : stock) + ((Number) ps.get("stock_num", 0)).doubleValue();
            }
            sku.put("last_stock", stock != null ? (Object) stock.intValue() : sku.get("stock"));
            JSONArray specs = sku.getJSONArray("spec_array") == null ? new JSONArray() : sku.getJSONArray("spec_array");
            for (int i = 0; i < specs.size(); i++) {
                JSONObject spec = specs.getJSONObject(i);
                Document s1 = spec.getString("spec_id") == null ? null : col("def_spec").find(byId("spec_id", spec.getString("spec_id"))).first();
                String itemId = spec.getString("spec_item_id") != null ? spec.getString("spec_item_id") : spec.getString("specitem_id");
                Document item = itemId == null ? null : col("def_spec_item").find(byId("spec_item_id", itemId)).first();
                spec.putIfAbsent("name", s1 == null ? null : s1.get("name"));
                spec.put("spec_item_name", spec.getString("custom_name") != null ? spec.getString("custom_name") : item == null ? null : item.get("name"));
            }
            sku.put("spec_array", specs);
            skus.add(sku);
        }
        return skus;
    }

    /** def_product searched by the words sent (each in the name or number), the corp, the filter and the flags; one page. */
    static JSONObject search(JSONObject data, JSONObject req) {
        List<Bson> query = new ArrayList<>();
        String corp = data.getString("corp_code") != null ? data.getString("corp_code") : req.getString("login_corp_code");
        if (corp != null) {
            query.add(eq("corp_code", corp));
        } else if (data.getString("user_id") != null) {
            query.add(eq("creator_id", data.getString("user_id")));
        }
        for (String k : List.of("on_sale", "product_type", "category_id", "is_group")) {
            if (data.get(k) != null && !"".equals(data.get(k))) {
                query.add(eq(k, stored(data.get(k))));
            }
        }
        String words = data.getString("product_name") != null ? data.getString("product_name") : data.getString("search_value");
        for (String word : words == null ? new String[0] : words.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                query.add(or(regex("product_name", Pattern.quote(word), "i"), regex("product_no", Pattern.quote(word), "i")));
            }
        }
        JSONArray filter = data.getJSONArray("filter");
        for (int i = 0; filter != null && i < filter.size(); i++) {
            String value = filter.getJSONObject(i).getString("screen_value");
            if (value != null && !value.isEmpty()) {
                query.add(regex(filter.getJSONObject(i).getString("screen_key"), Pattern.quote(value), "i"));
            }
        }
        Bson where = query.isEmpty() ? new Document() : and(query);
        int pageNum = data.getIntValue("page_num");
        int pageSize = data.getInteger("page_size") == null ? 0 : data.getIntValue("page_size");
        JSONArray list = new JSONArray();
        // page_num counts from 0, so page 2 with size 10 skips 20 documents. A missing page_size
        // gives 0, and limit(0) returns every match, which is why pages is then 1. With 45 matches
        // and a size of 20, pages is (45 + 19) / 20 = 3.
        for (Document d : col("def_product").find(where).sort(Sorts.descending("created_date")).skip(pageNum * pageSize).limit(pageSize)) {
            JSONObject product = json(d);
            product.putIfAbsent("product_id", product.getString("id"));
            if ("1".equals(data.getString("queryCategory"))) {
                product.put("category_name", categoryNames(product.get("category_id")));
            }
            list.add(product);
        }
        long count = col("def_product").countDocuments(where);
        JSONObject answer = one("list", list);
        answer.put("count", count + "");
        answer.put("page_num", pageNum + "");
        answer.put("page_size", pageSize + "");
        answer.put("pages", (pageSize == 0 ? 1 : (count + pageSize - 1) / pageSize) + "");
        return answer;
    }

    static String categoryNames(Object ids) {
        List<String> names = new ArrayList<>();
        for (Object c : ids instanceof JSONArray ? (JSONArray) ids : ids == null ? List.of() : List.of(ids)) {
            names.add(categoryName(c.toString()));
        }
        return String.join(";", names);
    }

    static String categoryName(String id) {
        Document d = id == null ? null : col("def_product_category").find(byId("category_id", id)).first();
        return d == null ? "" : d.getString("name");
    }

    // ---- helpers shared by the stand-ins of this package ----

    static MongoCollection<Document> col(String name) {
        return SiblingStub.db().getCollection(name);
    }

    /** Matches a document by its own id field or by its _id. */
    static Bson byId(String field, String id) {
        return ObjectId.isValid(id) ? or(eq(field, id), eq("_id", new ObjectId(id))) : eq(field, id);
    }

    static JSONObject one(String key, Object value) {
        JSONObject o = new JSONObject();
        o.put(key, value);
        return o;
    }

    static String key(JSONObject o, String field) {
        return o.getString(field) != null ? o.getString(field) : o.getString("id");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A stored document as JSON: _id becomes the string id, ObjectIds become strings. */
    static JSONObject json(Document d) {
        if (d == null) {
            return null;
        }
        JSONObject o = (JSONObject) plain(d);
        Object id = o.remove("_id");
        if (id != null) {
            o.put("id", id);
        }
        return o;
    }

    static Object plain(Object v) {
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            ((Map<?, ?>) v).forEach((k, x) -> o.put(k.toString(), plain(x)));
            return o;
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            ((List<?>) v).forEach(x -> a.add(plain(x)));
            return a;
        }
        return v instanceof ObjectId ? v.toString() : v;
    }

    /** JSON to a storable document (decimals as doubles). */
    static Document bson(JSONObject o) {
        return (Document) stored(o);
    }

    static Object stored(Object v) {
        if (v instanceof Map) {
            Document d = new Document();
            ((Map<?, ?>) v).forEach((k, x) -> d.put(k.toString(), stored(x)));
            return d;
        }
        if (v instanceof List) {
            List<Object> a = new ArrayList<>();
            ((List<?>) v).forEach(x -> a.add(stored(x)));
            return a;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).doubleValue() : v;
    }
}
