/*
 * Exposes invoice issuing and invoice lookup under /mini/order/invoice. Each handler binds the
 * JSON body to DataRequest and returns MiniInvoiceService's DataResponse unchanged.
 */
package kr.soltadex.mini.controller;

import kr.soltadex.mini.service.MiniInvoiceService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/mini/order/invoice")
@RestController
@CrossOrigin
public class MiniInvoiceController {

    @Autowired
    MiniInvoiceService invoiceService;

    /**
     * 开具发票
     */
    @RequestMapping(value = "/", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse create(@RequestBody DataRequest dataRequest) {

        // Mapped to "/", so the URL is the base path followed by a slash, /mini/order/invoice/.
        // The handler is named create, but the service call is createInvoice.
        return invoiceService.createInvoice(dataRequest);
    }


    /**
     * 查询发票
     */
    @RequestMapping(value = "/queryDetail", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryDetail(@RequestBody DataRequest dataRequest) {

        // Lookup goes to invoiceDetail, and the body must parse as a DataRequest or Spring rejects
        // the request first.
        return invoiceService.invoiceDetail(dataRequest);
    }
}
