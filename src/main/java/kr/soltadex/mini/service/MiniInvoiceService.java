package kr.soltadex.mini.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 发票service
 */
public interface MiniInvoiceService {
    /**
     * 创建发票信息
     * @param dataRequest
     * @return
     */
    DataResponse createInvoice(DataRequest dataRequest);

    /**
     * 发票详情
     * @param dataRequest
     * @return
     */
    DataResponse invoiceDetail(DataRequest dataRequest);

}
